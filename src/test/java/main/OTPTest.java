/*
 * Checks SHA1DigestCalculator against the JDK's SHA-1, and OTP against fixed expected codes and
 * hex strings.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class OTPTest {

    @Test
    public void sha1MatchesKnownDigestsForEachPadding() throws Exception {
        //under 56 bytes left, 56 to 63 left (extra block), a multiple of 64, more than one block
        int[] lengths = {3, 60, 64, 130};
        for (int i = 0; i < lengths.length; i++) {
            byte[] data = new byte[lengths[i]];
            // Byte values wrap past 0xff, so the longer inputs contain negative bytes too.
            for (int j = 0; j < data.length; j++) data[j] = (byte) (j * 7 + 0x61);
            assertArrayEquals("length " + lengths[i], MessageDigest.getInstance("SHA-1").digest(data),
                    new SHA1DigestCalculator().getValue(data));
        }
    }

    @Test
    public void getOTPGivesRfc4226Values() {
        String[] expected = {"755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489"};
        // The 20 ASCII bytes of the RFC 4226 test secret, matched with the ten codes above for
        // counters 0 to 9.
        byte[] secret = "12345678901234567890".getBytes();
        for (int counter = 0; counter < expected.length; counter++) {
            assertEquals("counter " + counter, expected[counter], new OTP().GetOTP(counter, secret));
        }
        //leading zeros kept
        assertEquals("003784", new OTP().GetOTP(36, secret));
    }

    @Test
    public void binToHexGivesTwoDigitsEachByte() {
        // 0x80 and 0xff are negative bytes, so this checks that sign bits do not leak into the
        // digits.
        assertEquals("000f80ff", new OTP().BinToHex(new byte[] {0x00, 0x0f, (byte) 0x80, (byte) 0xff}));
    }
}
