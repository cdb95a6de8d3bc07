/*
 * Drives BitrixOTP headless in MicroEmulator and checks its screens, command labels and record
 * stores after each user step. start launches the MIDlet and waits for its first screen. press
 * sends a command by label and waits for the screen to change. assertMain checks the main screen's
 * code against OTP.GetOTP and the stored key and counter. Most tests use the in-memory store; one
 * uses a file store under a temporary home directory to check what a restart sees.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The jobs of BitrixOTP as MicroEmulator runs it, screens read and commands pressed as a user would. */
public class BitrixOTPTest {

    /**
     * Title of the profile list screen, compared in several tests.
     */
    private static final String LIST = "Список профилей";
    /**
     * Set by start and used by command, labels and press, so start must run before them.
     */
    private DisplayAccess display;
    /**
     * The key shown on the new key screen, saved by startAndClose for later assertMain calls.
     */
    private String key;

    /**
     * Used as user.home so a file store lives only for one test.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void firstStartShowsNewKey() throws Exception {
        start("memory");
        assertEquals("Новый ключ", screen().getTitle());
        assertEquals("bitrixotp", item("Профиль:"));
        assertTrue(key(), key().matches("[0-9a-f]{12}"));
        int middle = 0;
        // Each generateSecret call adds six bytes to the count, so 1000 calls give the 6000 of the
        // bound below.
        for (int i = 0; i < 1000; i++) {
            for (byte b : ((BitrixOTP) MIDletBridge.getCurrentMIDlet()).generateSecret()) {
                if (Math.abs(b) <= 56) middle++;
            }
        }
        // uniform bytes put about 2650 of 6000 in -56..56; bytes folded from -199..199 put about 1700 there
        assertTrue(middle + " of 6000", middle > 2300);
    }

    @Test
    public void closeShowsLogoAndCodeAtCounterOne() throws Exception {
        startAndClose("memory");
        assertMain("bitrixotp", key, 1);
        // The second form item must be an image; the first is assumed to be the profile name.
        assertTrue(((Form) screen()).get(1) instanceof ImageItem);
    }

    @Test
    public void newGivesNextCode() throws Exception {
        startAndClose("memory");
        press("Новый");
        assertMain("bitrixotp", key, 2);
    }

    @Test
    public void resetNoKeepsCodeAndYesMakesNewKey() throws Exception {
        startAndClose("memory");
        press("Сброс");
        press("Нет");
        assertMain("bitrixotp", key, 1);
        press("Сброс");
        press("Да");
        assertEquals("Новый ключ", screen().getTitle());
        String newKey = key();
        // A reset must produce a fresh key, not reuse the old one.
        assertNotEquals(key, newKey);
        press("Закрыть");
        assertMain("bitrixotp", newKey, 1);
    }

    @Test
    public void profileListSelectsCurrentAndGoesBack() throws Exception {
        startAndClose("memory");
        press("Профили");
        List list = (List) screen();
        assertEquals(LIST, list.getTitle());
        assertEquals("bitrixotp", list.getString(list.getSelectedIndex()));
        assertEquals("[Назад, Новый]", labels());
        press("Назад");
        assertMain("bitrixotp", key, 1);
    }

    @Test
    public void newProfileNeedsNameAndClosesToItsCode() throws Exception {
        startAndClose("memory");
        press("Профили");
        press("Новый");
        Displayable form = screen();
        assertEquals("Новый профиль", form.getTitle());
        // Sent directly instead of through press, because press would fail when the screen does
        // not change.
        display.commandAction(command("Сохранить"), form);
        // Gives the MIDlet time to react before checking that the empty name kept the same form.
        Thread.sleep(300);
        assertSame(form, screen());
        press("Назад");
        assertEquals(LIST, screen().getTitle());
        press("Новый");
        ((TextField) ((Form) screen()).get(0)).setString("work");
        press("Сохранить");
        assertEquals("Новый ключ", screen().getTitle());
        assertEquals("work", item("Профиль:"));
        String workKey = key();
        press("Закрыть");
        assertMain("work", workKey, 1);
    }

    @Test
    public void fireOnEntryChoosesThatProfile() throws Exception {
        startAndClose("memory");
        addProfile("work");
        press("Профили");
        List list = (List) screen();
        // The entry is found by its text, because the list order of the two profiles is not
        // assumed.
        list.setSelectedIndex(list.getString(0).equals("bitrixotp") ? 0 : 1, true);
        // A key press on the selected entry rather than a command; changed then waits for the main
        // screen, whose counter has moved to 2.
        display.keyPressed(-5);
        changed(list);
        assertMain("bitrixotp", key, 2);
    }

    @Test
    public void deleteNoKeepsListAndYesRemovesStore() throws Exception {
        startAndClose("memory");
        addProfile("work");
        press("Профили");
        List list = (List) screen();
        // After addProfile, the newest profile is the one selected.
        assertEquals("work", list.getString(list.getSelectedIndex()));
        press("Удалить");
        press("Нет");
        assertEquals(2, ((List) screen()).size());
        press("Удалить");
        press("Да");
        list = (List) screen();
        assertEquals(LIST, list.getTitle());
        assertEquals(1, list.size());
        // Deleting a profile must also delete its record store, leaving only bitrixotp.
        assertArrayEquals(new String[] {"bitrixotp"}, RecordStore.listRecordStores());
        // With one profile left, the delete command is no longer offered.
        assertEquals("[Новый]", labels());
    }

    @Test
    public void exitEndsMIDlet() throws Exception {
        startAndClose("memory");
        press("Выход");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BitrixOTP);
    }

    @Test
    public void nextStartShowsNextCodeOrProfileList() throws Exception {
        String userHome = System.getProperty("user.home");
        // The file store follows user.home, so both starts read and write inside the temporary
        // folder; finally restores the old value for later tests.
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            startAndClose("file");
            start("file");
            // A restart with one profile goes straight to its main screen with the counter moved
            // from 1 to 2.
            assertMain("bitrixotp", key, 2);
            addProfile("work");
            start("file");
            // With two profiles, a restart opens the list instead.
            assertEquals(LIST, screen().getTitle());
            assertEquals("[Новый, Удалить]", labels());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private void start(String rms) throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        // Captured so the loop waits for a new MIDlet instance rather than the one left by an
        // earlier start.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "main.BitrixOTP"});
        // Polls every 20 ms for at most 250 rounds, about five seconds.
        for (int i = 0; i < 250 && (MIDletBridge.getCurrentMIDlet() == before || screen() == null); i++) {
            Thread.sleep(20);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof BitrixOTP);
    }

    private void startAndClose(String rms) throws InterruptedException {
        start(rms);
        key = key();
        press("Закрыть");
    }

    private Displayable screen() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private Command command(String label) {
        // Looks up the command on the current screen's UI by label; the AssertionError names the
        // screen when none matches.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                return ((CommandUI) ui).getCommand();
            }
        }
        throw new AssertionError("no command " + label + " on " + screen().getTitle());
    }

    private String labels() {
        // The TreeSet sorts the labels, so the string compares equal whatever order the UI lists
        // them in, e.g. "[Назад, Новый]".
        Set<String> labels = new TreeSet<String>();
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels.toString();
    }

    private void press(String label) throws InterruptedException {
        Displayable before = screen();
        display.commandAction(command(label), before);
        changed(before);
    }

    private void changed(Displayable before) throws InterruptedException {
        // Waits up to about five seconds. The check below fails if the same Displayable is still
        // current, so a press that only redraws the same screen counts as no change.
        for (int i = 0; i < 250 && screen() == before; i++) {
            Thread.sleep(20);
        }
        assertNotEquals("the screen did not change", before, screen());
    }

    /**
     * Leaves the new profile's main screen current, since Закрыть follows the new key screen.
     */
    private void addProfile(String name) throws InterruptedException {
        press("Профили");
        press("Новый");
        ((TextField) ((Form) screen()).get(0)).setString(name);
        press("Сохранить");
        press("Закрыть");
    }

    private String item(String label) {
        Form form = (Form) screen();
        // Matches items by label and assumes the match is a StringItem; otherwise the cast throws.
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return ((StringItem) form.get(i)).getText();
            }
        }
        throw new AssertionError("no item " + label + " on " + form.getTitle());
    }

    /** The key of the new key screen: its third item's label. */
    private String key() {
        return ((Form) screen()).get(2).getLabel();
    }

    private static byte[] bytes(String hex) {
        // Two hex characters per byte, so "0f80" gives {0x0f, (byte) 0x80}; an odd trailing
        // character is ignored.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** The main screen of the profile, its code that of the key at the counter, both stored. */
    private void assertMain(String name, String key, int counter) throws Exception {
        assertEquals("Авторизация 1С-Битрикс", screen().getTitle());
        assertEquals(name, item("Профиль:"));
        assertEquals(new OTP().GetOTP(counter, bytes(key)), item("Код:"));
        // false means the store must already exist, so a missing profile store fails here.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            assertArrayEquals(bytes(key), store.getRecord(1));
            // The counter is stored as decimal text in record 2, next to the raw key in record 1.
            assertEquals(Integer.toString(counter), new String(store.getRecord(2)));
        } finally {
            store.closeRecordStore();
        }
    }
}
