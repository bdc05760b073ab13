/*
 * Keeps a running union of MinHash signatures as one sorted array, merging each added signature in
 * and cutting the result to the smallest k seen so far; get() hands out a copy.
 */
package net.elsaza.pipes.aggregations.similarity;

import java.util.Arrays;

/**
 * Unions MinHash signatures: keeps the k smallest distinct hashes of all added signatures, k being
 * the smallest signature size added.
 */
public class MinHashInsertMerger {
    private int k = Integer.MAX_VALUE;
    private int[] values = new int[0];

    public void add(MinHash hash) {
        k = Math.min(k, hash.k);
        int[] other = hash.values;
        int[] merged = new int[Math.min(k, values.length + other.length)];
        int i = 0, j = 0, n = 0;
        while (n < merged.length && (i < values.length || j < other.length)) {
            int v;
            // On equal heads the value is taken once and both sides advance, keeping entries
            // distinct; e.g. [2, 5, 9] and [3, 5] with k 3 give [2, 3, 5].
            if (j >= other.length || (i < values.length && values[i] <= other[j])) {
                v = values[i++];
                if (j < other.length && other[j] == v)
                    j++;
            } else {
                v = other[j++];
            }
            merged[n++] = v;
        }
        values = n == merged.length ? merged : Arrays.copyOf(merged, n);
    }

    public MinHash get() {
        return new MinHash(k, values.clone());
    }
}
