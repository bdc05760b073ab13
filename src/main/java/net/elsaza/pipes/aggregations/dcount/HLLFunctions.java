/*
 * Scalar functions on sketches stored as compressed strings: hll.eval decodes one and returns its
 * estimate, and hll.merge combines two or more into one compressed sketch.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;

public abstract class HLLFunctions {
    @Help(key = "scalar-hll-eval")
    @Export("hll.eval")
    public static Double hlleval(String hll) {
        HyperLogLog log = HyperLogLog.fromCompressedString(hll);
        // A string that does not decode to a power-of-two register array gives null instead of a
        // number.
        if (log == null) return null;
        return (double) log.cardinality();
    }

    @Help(key = "scalar-hll-merge")
    @Export("hll.merge")
    public static String hllmerge(String hll1, String hll2, String...more) {
        SimpleHLLMerger merger = new SimpleHLLMerger();
        merger.add(HyperLogLog.fromCompressedString(hll1));
        merger.add(HyperLogLog.fromCompressedString(hll2));
        for (String s : more)
            merger.add(HyperLogLog.fromCompressedString(s));
        HyperLogLog log = merger.flip();
        if (log == null) return null;
        return log.toCompressedString();
    }
}
