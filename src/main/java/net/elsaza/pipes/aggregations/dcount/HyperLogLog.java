/*
 * HyperLogLog cardinality sketch with one byte register per bucket and 2^log2m buckets. offer
 * routes a 32-bit hash to a register and keeps the largest rank seen, and cardinality combines all
 * registers into an estimate. The compressed-string form lets sketches travel as text.
 */
package net.elsaza.pipes.aggregations.dcount;

import java.io.Serializable;

import net.elsaza.pipes.util.ArrayCompressor;

public class HyperLogLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private final byte[] M;
    private final int log2m;
    private final double alphaMM;
    private final int SAFEBIT;
    private int total = 0;

    public HyperLogLog(double rsd) {
        this(log2m(rsd));
    }

    public HyperLogLog(int log2m) {
        this(log2m, new byte[1 << log2m]);
    }

    public HyperLogLog(int log2m, byte[] M) {
        this.M = M;
        this.log2m = log2m;
        this.alphaMM = computeAlphaMM(M.length);
        // Setting this low bit caps the leading-zero count, so a rank never exceeds 33 - log2m (21
        // for log2m 12).
        this.SAFEBIT = 1 << (this.log2m - 1);
    }

    private static int log2m(double rsd) {
        // Example: rsd 0.01 gives (110.6)^2 ≈ 12232, whose log2 ≈ 13.58 truncates to 13.
        return (int) (Math.log((1.106 / rsd) * (1.106 / rsd)) / Math.log(2));
    }

    public static HyperLogLog fromCompressedString(String s) {
        byte[] compressed = ArrayCompressor.decompressToBytes(s);
        if (compressed == null) return null;
        int log2m = Integer.numberOfTrailingZeros(Integer.highestOneBit(compressed.length));
        // The register count must be a power of two; an empty array also fails, since 1 << 32 is 1
        // in Java.
        if (compressed.length != 1 << log2m) return null;
        return new HyperLogLog(log2m, compressed);
    }

    private double computeAlphaMM(final double m) {
        return 0.7213 / (1 + 1.079 / m) * m * m;
    }

    public boolean offer(int x) {
       // Counts every offer, duplicates included.
       total++;
        // The top log2m bits choose the register; with log2m 12, for example, j is x >>> 20.
        final int j = x >>> (Integer.SIZE - log2m);
        final byte r = (byte) (Integer.numberOfLeadingZeros((x << log2m) | SAFEBIT) + 1);
        if (r > M[j]) {
            M[j] = r;
            return true;
        }
        return false;
    }

    public long cardinality() {
        double sum = 0;
        double m = M.length;
        double estimate;
        for (byte x : M)
            sum += Math.pow(2, -x);
        estimate = alphaMM / sum;
        if (estimate <= (5.0 / 2.0) * m) {
            double zeros = 0;
            for (byte register : M) {
                if (register == 0) zeros += 1;
            }
            // linear counting needs at least one empty register
            if (zeros == 0) return Math.round(estimate);
            // Linear counting for small estimates; with every register empty, m / zeros is 1 and
            // the result is 0.
            return Math.round(m * Math.log(m / zeros));
        } else {
            return Math.round(estimate);
        }
    }

    public byte get(int index) {
        return M[index];
    }

    public int log2m() {
        return log2m;
    }

    public int size() {
        return M.length;
    }

    public String toCompressedString() {
        return ArrayCompressor.compress(M);
    }

    public int total() {
        return total;
    }

    public void copyTo(byte[] S) {
        System.arraycopy(M, 0, S, 0, Math.min(M.length, S.length));
    }
}
