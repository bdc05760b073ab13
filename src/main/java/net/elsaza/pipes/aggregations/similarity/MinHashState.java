package net.elsaza.pipes.aggregations.similarity;

import java.util.Arrays;

/**
 * Builds a MinHash by keeping the sz smallest distinct hashes added since the last clear().
 */
public class MinHashState {
    private final int[] values;
    private int count;

    public MinHashState(int sz) {
        values = new int[sz];
    }

    public void add(int hash) {
        // once full, only hashes below the current maximum can enter
        if (count == values.length && (count == 0 || hash >= values[count - 1]))
            return;
        int idx = Arrays.binarySearch(values, 0, count, hash);
        if (idx >= 0)
            return;
        idx = -idx - 1;
        int moved = Math.min(count, values.length - 1) - idx;
        System.arraycopy(values, idx, values, idx + 1, moved);
        values[idx] = hash;
        count = Math.min(count + 1, values.length);
    }

    public void clear() {
        count = 0;
    }

    /**
     * A snapshot; later adds do not change it.
     */
    public MinHash get() {
        return new MinHash(values.length, Arrays.copyOf(values, count));
    }
}
