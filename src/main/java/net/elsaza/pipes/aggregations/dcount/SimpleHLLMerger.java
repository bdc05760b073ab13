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
            for (int i = 0; i < hsize; i++)
                fold(M, i, hll.log2m(), hll.get(i));
        }
    }

    /**
     * Folds register i of a sketch of 2^from registers, of rank r, into T at the current size. As
     * HyperLogLog.offer picks a register by the top bits of the hash, the top log2m bits of i pick
     * the register, and the bits dropped come first in what the rank counts leading zeros of. With
     * from 6 and log2m 4, register 0b101110 lands on 0b1011 with rank 1, 0b101101 with rank 2 and
     * 0b101100 with rank r + 2.
     */
    private void fold(byte[] T, int i, int from, byte r) {
        int shift = from - log2m;
        int dropped = i & ((1 << shift) - 1);
        int rank = dropped == 0 ? r + shift : Integer.numberOfLeadingZeros(dropped) - (Integer.SIZE - shift) + 1;
        if (r > 0)
            T[i >>> shift] = (byte) Math.max(T[i >>> shift], rank);
    }

    private boolean foldTo(HyperLogLog hll) {
        int hlog2m = hll.log2m();
        int hsize = 1 << hlog2m;
        // After a flip, M is kept for reuse unless the first sketch of the new window needs more
        // registers.
        if (M == null || log2m < 0 && M.length < hsize)
            M = new byte[hsize];

        if (log2m < 0) {
            log2m = hlog2m;
            return false;
        }

        // A smaller incoming sketch first shrinks M's used prefix the same way, so later merges
        // stay within it.
        if (hlog2m < log2m) {
            byte[] folded = new byte[M.length];
            int from = log2m;
            log2m = hlog2m;
            for (int i = 0; i < 1 << from; i++)
                fold(folded, i, from, M[i]);
            M = folded;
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
