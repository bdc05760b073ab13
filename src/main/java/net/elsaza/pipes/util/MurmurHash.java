/*
 * Hashes a byte array, or a long as its eight bytes, to a 32-bit int by mixing whole four-byte
 * blocks into the seeded state, folding in the leftover bytes and finishing with shift-multiply
 * steps.
 */
package net.elsaza.pipes.util;

/**
 * 32-bit MurmurHash2 (Austin Appleby). Bytes are read as little-endian 4-byte blocks.
 */
public abstract class MurmurHash {
    private static final int M = 0x5bd1e995;
    private static final int R = 24;

    @SuppressWarnings("fallthrough")
    public static int hash(byte[] data, int seed) {
        int length = data.length;
        int h = seed ^ length;
        int blocks = length >> 2;
        for (int i = 0; i < blocks; i++) {
            int offset = i << 2;
            int k = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                    | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
            h = mix(h, k);
        }
        int tail = blocks << 2;
        // Cases fall through on purpose: with 3 leftover bytes all three are xored in before the
        // single multiply under case 1.
        switch (length & 3) {
            case 3: h ^= (data[tail + 2] & 0xff) << 16;
            case 2: h ^= (data[tail + 1] & 0xff) << 8;
            case 1: h ^= data[tail] & 0xff;
                h *= M;
        }
        return finish(h);
    }

    /**
     * Same as hash of the 8 little-endian bytes of data.
     */
    public static int hashLong(long data, int seed) {
        // The seed is xored with 8, the byte length, and the low word goes first to match
        // little-endian block order.
        int h = seed ^ 8;
        h = mix(h, (int) data);
        h = mix(h, (int) (data >>> 32));
        return finish(h);
    }

    private static int mix(int h, int k) {
        k *= M;
        k ^= k >>> R;
        k *= M;
        return h * M ^ k;
    }

    private static int finish(int h) {
        h ^= h >>> 13;
        h *= M;
        return h ^ h >>> 15;
    }
}
