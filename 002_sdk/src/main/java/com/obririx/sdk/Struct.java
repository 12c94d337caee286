package com.obririx.sdk;

/**
 * Unpacks binary sensor frames in the manner of Python's struct module, in the little-endian
 * order of the hosts that Android runs on.
 */
final class Struct {

    /**
     * Gives one value per format character; "H" is an unsigned 16-bit word. The data must hold
     * exactly the bytes that the format names, else an IllegalArgumentException is thrown.
     */
    long[] unpack(String format, byte[] data) {
        if (data.length != 2 * format.length()) {
            throw new IllegalArgumentException("Format " + format.length() + " words, data " + data.length + " bytes");
        }
        long[] values = new long[format.length()];
        for (int i = 0; i < values.length; i++) {
            if (format.charAt(i) != 'H') {
                throw new IllegalArgumentException("Unsupported format character: " + format.charAt(i));
            }
            // Masking with 0xFF stops sign extension, and the low byte comes first: bytes C5 0B
            // give 0x0BC5, which is 3013.
            values[i] = (data[2 * i] & 0xFF) | (data[2 * i + 1] & 0xFF) << 8;
        }
        return values;
    }
}
