/*
 * Turns a shared secret and a counter into a six-digit one-time code, and renders bytes as
 * lowercase hex. GetOTP makes two SHA1DigestCalculator.getValue calls: the inner one over the key
 * pad and the counter, the outer one over the key pad and the inner digest.
 */
package main;

public class OTP {

    public String GetOTP(int counter, byte[] secret) {
        SHA1DigestCalculator sha1 = new SHA1DigestCalculator();
        //HMAC-SHA1 (RFC 2104) of the counter as 8 bytes big-endian,
        //the key zero-padded to the 64-byte block
        byte[] inner = new byte[64 + 8];
        byte[] outer = new byte[64 + 20];
        for (int i = 0; i < 64; i++) {
            // Only the first 64 secret bytes are used; a shorter secret is padded with zeros.
            byte k = i < secret.length ? secret[i] : 0;
            inner[i] = (byte) (k ^ 0x36);
            outer[i] = (byte) (k ^ 0x5c);
        }
        // A negative counter sign-extends, so its top four bytes become 0xff.
        long value = counter;
        for (int i = 7; i >= 0; i--) {
            inner[64 + i] = (byte) value;
            value >>= 8;
        }
        System.arraycopy(sha1.getValue(inner), 0, outer, 64, 20);
        byte[] hash = sha1.getValue(outer);

        //Dynamic truncation (RFC 4226), then 6 digits
        int offset = hash[19] & 0x0f;
        // The offset is at most 15, so bytes up to index 18 of the 20-byte hash are read. The 0x7f
        // mask keeps binary non-negative, so the remainder is 0..999999.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        String code = Integer.toString(binary % 1000000);
        while (code.length() < 6) {
            code = "0" + code;
        }
        return code;
    }

    public String BinToHex(byte[] data) {
        String digits = "0123456789abcdef";
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift stops sign extension, so (byte) 0x80 gives "80".
            hex.append(digits.charAt((data[i] >> 4) & 0x0f));
            hex.append(digits.charAt(data[i] & 0x0f));
        }
        return hex.toString();
    }
}
