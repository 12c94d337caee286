package com.obririx.sdk;

/**
 * A generic CRC in the Rocksoft model: width, polynomial, initial value, input and output
 * reflection and final XOR, as Constants gives them.
 */
final class CrcCalculator {

    static final class AlgoParams {
        final int hashSize;
        final long poly;
        final long init;
        final boolean refIn;
        final boolean refOut;
        final long xorOut;
        /**
         * The result for the ASCII text "123456789".
         */
        final long check;

        AlgoParams(int hashSize, long poly, long init, boolean refIn, boolean refOut, long xorOut, long check) {
            this.hashSize = hashSize;
            this.poly = poly;
            this.init = init;
            this.refIn = refIn;
            this.refOut = refOut;
            this.xorOut = xorOut;
            this.check = check;
        }
    }

    private final AlgoParams mParams;
    private final long mMask;

    CrcCalculator(AlgoParams params) {
        mParams = params;
        // 1L << 64 equals 1L in Java, so width 64 needs its own all-ones mask; width 16 gives
        // 0xFFFF.
        mMask = params.hashSize == 64 ? -1L : (1L << params.hashSize) - 1;
    }

    /**
     * Gives the CRC of length bytes of data from offset on, masked to hashSize bits.
     */
    long calc(byte[] data, int offset, int length) {
        long crc = mParams.init & mMask;
        // hashSize must be from 1 to 64 for this shift and the mask to hold.
        long topBit = 1L << (mParams.hashSize - 1);
        for (int i = offset; i < offset + length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                // Without reflection each byte goes in most significant bit first.
                int shift = mParams.refIn ? bit : 7 - bit;
                boolean in = ((data[i] >> shift) & 1) != 0;
                boolean out = (crc & topBit) != 0;
                crc = (crc << 1) & mMask;
                // XOR with poly when the incoming bit differs from the bit shifted out; this is
                // the bitwise form of the polynomial division.
                if (in != out) {
                    crc ^= mParams.poly;
                }
            }
        }
        if (mParams.refOut) {
            // Reversing all 64 bits puts the low hashSize bits at the top; the unsigned shift
            // brings them back down, reflected.
            crc = Long.reverse(crc) >>> (64 - mParams.hashSize);
        }
        return (crc ^ mParams.xorOut) & mMask;
    }
}
