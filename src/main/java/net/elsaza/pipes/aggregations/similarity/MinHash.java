package net.elsaza.pipes.aggregations.similarity;

import java.io.Serializable;

import net.elsaza.pipes.aggregations.dcount.CreateHLLState;

/**
 * Bottom-k MinHash signature: the k smallest distinct hashes of a set, kept sorted. A set with fewer
 * than k distinct hashes is held whole, so small sets compare exactly.
 */
public class MinHash implements Serializable {
    private static final long serialVersionUID = 1L;
    final int k;
    /** Sorted ascending, distinct, at most k entries. */
    final int[] values;

    MinHash(int k, int[] values) {
        this.k = k;
        this.values = values;
    }

    /**
     * Hashes a value the way the dcount sketches do: doubles by bits, booleans by constants, the
     * rest by UTF-8 text; null hashes to 0.
     */
    public static int hash(Object obj) {
        return CreateHLLState.hashValue(0, obj);
    }

    /**
     * Estimates |A1 ∩ ... ∩ An| / |A1 ∪ ... ∪ An|: takes the k smallest hashes of the union (k the
     * smallest signature size) and counts those held by every signature. Null when all are empty.
     */
    public static Double similarity(MinHash... hashes) {
        int k = Integer.MAX_VALUE;
        for (MinHash h : hashes)
            k = Math.min(k, h.k);
        int[] pos = new int[hashes.length];
        int seen = 0;
        int common = 0;
        while (seen < k) {
            // the next smallest hash across all signatures, and how many signatures hold it
            boolean any = false;
            int min = 0;
            for (int i = 0; i < hashes.length; i++) {
                if (pos[i] < hashes[i].values.length && (!any || hashes[i].values[pos[i]] < min)) {
                    min = hashes[i].values[pos[i]];
                    any = true;
                }
            }
            if (!any)
                break;
            int holders = 0;
            for (int i = 0; i < hashes.length; i++) {
                if (pos[i] < hashes[i].values.length && hashes[i].values[pos[i]] == min) {
                    pos[i]++;
                    holders++;
                }
            }
            seen++;
            if (holders == hashes.length)
                common++;
        }
        return seen == 0 ? null : (double) common / seen;
    }
}
