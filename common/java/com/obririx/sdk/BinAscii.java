package com.obririx.sdk;

/**
 * Turns the hex command strings of Constants into the raw bytes sent to the sensor.
 */
final class BinAscii {

    private BinAscii() {
    }

    /**
     * Gives the bytes that a hex string spells, two digits a byte; for example "0052FF3E" gives
     * 00 52 FF 3E. A string of odd length or with a character that is no hex digit throws an
     * IllegalArgumentException.
     */
    static byte[] unhexlify(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd-length hex string: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit accepts both upper and lower case and gives -1 for any other
            // character.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            // The cast keeps the low 8 bits, so FF becomes the signed byte -1.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
