package net.elsaza.pipes.aggregations.dcount;

import java.util.Arrays;

/**
 * Merges sketches of differing sizes by folding everything down to the smallest register count
 * seen so far, keeping the maximum for each register.
 */
public class SimpleHLLMerger implements HLLMerger {
    private byte[] M = null;
    private int log2m = -1;

    public void add(HyperLogLog hll) {
        if (hll == null)
            return;

        if (!foldTo(hll))
            hll.copyTo(M);
        else {
            int hsize = hll.size();
            for (int i = 0; i < hsize; i++) {
                // Folds the register index into the current size; with log2m 4, register 21 lands
                // on 21 & 15 = 5.
                int idx = i & ((1 << log2m) - 1);
                M[idx] = (byte) Math.max(M[idx], hll.get(i));
            }
        }
    }

    private boolean foldTo(HyperLogLog hll) {
        int hlog2m = hll.log2m();
        int hsize = 1 << hlog2m;
        if (M == null)
            M = new byte[hsize];

        if (log2m < 0) {
            log2m = hlog2m;
            return false;
        }

        // A smaller incoming sketch first shrinks M's used prefix the same way, so later merges
        // stay within it.
        if (hlog2m < log2m) {
            for (int i = hsize; i < M.length; i++) {
                int idx = i & (hsize - 1);
                M[idx] = (byte) Math.max(M[idx], M[i]);
            }
            log2m = hlog2m;
        }

        return true;
    }

    /**
     * Returns a snapshot, then resets; M keeps its allocation for reuse.
     */
    public HyperLogLog flip() {
        HyperLogLog hll = get();
        clear();
        return hll;
    }

    public void clear() {
        log2m = -1;
        if (M != null)
            Arrays.fill(M, (byte) 0);
    }

    public HyperLogLog get() {
        return log2m > 0 ? new HyperLogLog(log2m, Arrays.copyOf(M, 1 << log2m)) : null;
    }
}
