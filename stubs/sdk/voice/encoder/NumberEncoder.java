/*
 * Stand-in for the sound pairing SDK's voice.encoder.NumberEncoder (not served by any registry).
 * Its own simple encoding, reversible by the camera side: one digit for the number of MAC bytes,
 * then every MAC byte and every UTF-8 byte of the Wi-Fi password as three decimal digits (000-255).
 */
package voice.encoder;

import java.nio.charset.StandardCharsets;

public class NumberEncoder {

    public static String encodeMacWiFi(byte[] mac, String password) {
        StringBuilder digits = new StringBuilder();
        digits.append(mac.length);
        appendBytes(digits, mac);
        appendBytes(digits, password.getBytes(StandardCharsets.UTF_8));
        return digits.toString();
    }

    private static void appendBytes(StringBuilder digits, byte[] bytes) {
        for (byte b : bytes) {
            int value = b & 0xff;
            digits.append(value / 100).append(value / 10 % 10).append(value % 10);
        }
    }
}
