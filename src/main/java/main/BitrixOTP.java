/*
 * Generates one-time login codes from a per-profile 6-byte secret and a counter, and keeps each
 * profile in its own record store named after the profile. The secret sits in record 1, and the
 * counter sits in record 2 as decimal text. The static secret and counter hold the active
 * profile's state. rsRead loads that state, IncCounter advances it and rsStore saves it, and
 * MainScreen shows the code that otp.GetOTP derives from it. commandAction routes every soft-key
 * press. It uses currentScreen to tell whether a shared Yes/No/Back command belongs to the profile
 * list, the new-profile form or the main screen.
 */
package main;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BitrixOTP extends MIDlet implements CommandListener {

    /**
     * Some commands share labels or priorities, so commandAction tells them apart only by object
     * identity (c == field), never by label.
     */
    private Command makeCommand = new Command("Новый", Command.OK, 1);
    private Command resetCommand = new Command("Сброс", Command.OK, 2);
    private Command profileCommand = new Command("Профили", Command.OK, 3);
    private Command exitCommand = new Command("Выход", Command.BACK, 1);
    private Command closeCommand = new Command("Закрыть", Command.OK, 1);
    private Command saveCommand = new Command("Сохранить", Command.OK, 1);
    private Command confirmCommand = new Command("Да", Command.OK, 1);
    private Command noCommand = new Command("Нет", Command.CANCEL, 1);
    private Command selectCommand = new Command("Выбрать", Command.OK, 1);
    private Command newCommand = new Command("Новый", Command.SCREEN, 2);
    private Command editCommand = new Command("Изменить", Command.ITEM, 3);
    private Command deleteCommand = new Command("Удалить", Command.ITEM, 4);
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    /**
     * NewSecretScreen and the two confirmation alerts leave this unchanged, so it still names the
     * screen the user came from when Yes, No or Back is pressed.
     */
    public int currentScreen;
    public static final int SCREEN_MAIN = 1;
    public static final int SCREEN_PROFILE_LIST = 2;
    public static final int SCREEN_PROFILE_NEW = 3;
    private List list;
    private TextField field;
    /**
     * Empty means no profile is selected. ProfileScreen then hides Back, because there is no main
     * screen to return to.
     */
    private String rsName = "";
    private RecordStore rs;
    private OTP otp = new OTP();
    /**
     * Static and shared by all screens: the active profile's secret, replaced wholesale by rsRead
     * or generateSecret.
     */
    private static byte[] secret = new byte[6];
    /**
     * Moves forward every time a code is shown (launch, select, New, Close), so each displayed
     * code uses a fresh counter value.
     */
    private static int counter = 0;
    Timer timer;
    Display display;

    public void startApp() {
        display = Display.getDisplay(this);
        // listRecordStores returns null when the suite has no stores, which is the first run. A
        // secret is generated but nothing is stored until Close runs IncCounter, so closing the
        // app early leaves no profile.
        if (RecordStore.listRecordStores() == null) {
            counter = 0;
            secret = generateSecret();
            rsName = "bitrixotp";
            NewSecretScreen();
        } else {
            String[] rsList = RecordStore.listRecordStores();
            // With exactly one profile, it opens straight to a fresh code. For example, a stored
            // counter of "5" is read, bumped to 6 and saved, and the code for 6 is shown.
            if (rsList.length == 1) {
                rsName = rsList[0];
                rsRead();
                IncCounter();
                MainScreen();
            } else {
                ProfileScreen();
            }
        }
    }

    private void MainScreen() {
        currentScreen = SCREEN_MAIN;
        Form form = new Form("Авторизация 1С-Битрикс");
        form.append(new StringItem("Профиль:", rsName));
        try {
            Image image = Image.createImage("/main/1c-bitrix-logo.png");
            form.append(image);
        } catch (Exception ex) {
        }
        // The code is computed from the counter already advanced by the caller, so showing this
        // screen never changes or saves state by itself.
        StringItem msg = new StringItem("Код:", otp.GetOTP(counter, secret));
        form.append(msg);
        form.addCommand(makeCommand);
        form.addCommand(resetCommand);
        form.addCommand(profileCommand);
        form.setCommandListener(this);
        form.addCommand(exitCommand);
        display.setCurrent(form);
    }

    /**
     * Shown after a secret is created, before anything is saved. Only its Close command leads to
     * IncCounter, which writes the profile with counter 1.
     */
    public void NewSecretScreen() {
        Form form = new Form("Новый ключ");
        form.append(new StringItem("Профиль:", rsName));
        form.append(new StringItem("", "Используйте новый секретный ключ для синхронизации на сайте"));
        form.append(new StringItem(otp.BinToHex(secret), ""));
        form.addCommand(closeCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void NewProfileScreen() {
        currentScreen = SCREEN_PROFILE_NEW;
        Form form = new Form("Новый профиль");
        // Names are capped at 10 characters. The name becomes the record store name, so an
        // existing name reuses and overwrites that store when it is saved.
        field = new TextField("Имя:", "", 10, TextField.ANY);
        form.append(field);
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void ResetConfirmScreen() {
        Alert alert = new Alert("Сброс ключа");
        alert.setType(AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.setString("После сброса ключа потребуется синхронизаця с сайтом.\nПродолжить?");
        alert.addCommand(confirmCommand);
        alert.addCommand(noCommand);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    private void DeleteConfirmScreen() {
        Alert alert = new Alert("Удаление профиля");
        alert.setType(AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.setString("Удалить профиль " + list.getString(list.getSelectedIndex()) + "?");
        alert.addCommand(confirmCommand);
        alert.addCommand(noCommand);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    /**
     * Lists every record store of the suite as a profile and pre-selects the active one. Select
     * fires through setSelectCommand because the list is IMPLICIT.
     */
    private void ProfileScreen() {
        currentScreen = SCREEN_PROFILE_LIST;
        list = new List("Список профилей", Choice.IMPLICIT);
        String[] rsList = RecordStore.listRecordStores();
        for (int i = 0; i < rsList.length; i++) {
            list.append(rsList[i], null);
            if (rsList[i].equals(rsName)) {
                list.setSelectedIndex(i, true);
            }
        }
        list.setSelectCommand(selectCommand);
        // Delete is offered only when at least two profiles exist, so the last remaining profile
        // cannot be removed here.
        if (rsList.length > 1) {
            list.addCommand(deleteCommand);
        }
        list.addCommand(newCommand);
        if (!rsName.equals("")) {
            list.addCommand(backCommand);
        }
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Dispatches on command identity. The same Yes, No and Back commands serve several screens,
     * and currentScreen decides where each one goes.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == resetCommand) {
            ResetConfirmScreen();
        } else if (c == profileCommand) {
            ProfileScreen();
        } else if (c == newCommand || c == editCommand) {
            NewProfileScreen();
        } else if (c == saveCommand) {
            // An empty name is ignored and the form stays up. Otherwise the new profile lives only
            // in memory until Close saves it.
            if (!field.getString().equals("")) {
                rsName = field.getString();
                counter = 0;
                secret = generateSecret();
                NewSecretScreen();
            }
        } else if (c == noCommand) {
            // No on the delete alert goes back to the profile list. No on the reset alert goes
            // back to the main screen, because reset is reached only from there.
            if (currentScreen == SCREEN_PROFILE_LIST) {
                ProfileScreen();
            } else {
                MainScreen();
            }
        } else if (c == backCommand) {
            if (currentScreen == SCREEN_PROFILE_NEW) {
                ProfileScreen();
            } else {
                MainScreen();
            }
        } else if (c == makeCommand || c == closeCommand) {
            // Close on the new-secret screen and New on the main screen both advance and save the
            // counter, then show the next code.
            IncCounter();
            MainScreen();
        } else if (c == confirmCommand) {
            // Yes after a delete request removes the selected store. If that store was the active
            // profile, rsName is cleared so the list offers no Back to a missing profile.
            if (currentScreen == SCREEN_PROFILE_LIST) {
                String deleteName = list.getString(list.getSelectedIndex());
                if (deleteName.equals(rsName)) {
                    rsName = "";
                }
                try {
                    RecordStore.deleteRecordStore(deleteName);
                } catch (RecordStoreException rse) {
                    System.out.println("delete " + rse.getMessage());
                }
                ProfileScreen();
            } else {
                // Yes after a reset request keeps the profile name but replaces its secret and
                // restarts the counter. Close then saves them over the old records.
                counter = 0;
                secret = generateSecret();
                NewSecretScreen();
            }
        } else if (c == deleteCommand) {
            DeleteConfirmScreen();
        } else if (c == selectCommand) {
            // Loads the chosen profile's stored secret and counter, then advances the counter
            // before showing a code.
            rsName = list.getString(list.getSelectedIndex());
            rsRead();
            IncCounter();
            MainScreen();
        } else if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    /**
     * Every increment is saved at once, so a counter value that has been shown is never shown
     * again after a restart.
     */
    public void IncCounter() {
        counter++;
        System.out.println(rsName + ": counter " + counter);
        rsStore();
    }

    /**
     * The secret is always 6 bytes. Each byte is the low 8 bits of nextInt.
     */
    public byte[] generateSecret() {
        byte[] tmp = new byte[6];
        Random r;
        try {
            // SecureRandom is loaded by name so the code still runs where that class is absent.
            // Any failure to load or create it falls back to a plain Random.
            r = (Random) Class.forName("java.security.SecureRandom").newInstance();
        } catch (Exception e) {
            r = new Random();
        }
        for (int i = 0; i < 6; i++) tmp[i] = (byte)r.nextInt();
        return tmp;
    }

    /**
     * Opens with create=true, so a missing store is created empty. In that case secret and counter
     * keep whatever values they held before.
     */
    public void rsRead() {
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            if (rs.getNumRecords() > 0) {
                secret = rs.getRecord(1);
                // The counter is stored as decimal ASCII text, for example "12", and parsed back
                // here.
                counter = Integer.parseInt(new String(rs.getRecord(2)));
            }
        } catch (RecordStoreException rse) {
            System.out.println("read " + rse.getMessage());
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            System.out.println("close " + rse.getMessage());
        }
    }

    /**
     * A new store gets records 1 and 2 through addRecord in that order. An existing one has both
     * overwritten in place, which keeps the secret at 1 and the counter at 2.
     */
    public void rsStore() {
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, secret, 0, secret.length);
                // The byte count is the string length. The counter is decimal digits only, so this
                // equals the length of getBytes().
                rs.setRecord(2, Integer.toString(counter).getBytes(), 0, Integer.toString(counter).length());
            } else {
                rs.addRecord(secret, 0, secret.length);
                rs.addRecord(Integer.toString(counter).getBytes(), 0, Integer.toString(counter).length());
            }
        } catch (RecordStoreException rse) {
            System.out.println("store " + rse.getMessage());
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            System.out.println("close " + rse.getMessage());
        }
    }
}
