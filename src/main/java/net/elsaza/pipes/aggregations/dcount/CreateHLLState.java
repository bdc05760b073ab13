/*
 * Accumulates rows into a HyperLogLog by hashing the values of all expressions into one int per
 * row. flip hands the filled sketch out as a tree and starts an empty one.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import com.google.common.base.Charsets;
import net.elsaza.pipes.util.MurmurHash;

public class CreateHLLState implements State {
    private volatile HyperLogLog log;
    private final int log2m;
    private final Scalar[] exprs;

    public CreateHLLState(int log2m, Scalar[] exprs) {
        this.log2m = log2m;
        this.exprs = exprs;
        log = newLog();
    }

    private HyperLogLog newLog() {
        return new HyperLogLog(log2m);
    }

    @Override
    public void yield(Scope scope, Object value) {
        yieldLogLog(scope, value);
    }

    private void yieldLogLog(Scope scope, Object value) {
        int seed = 0;
        int h = 0;
        for (Scalar expr : exprs) {
            Object obj = expr.eval(scope, value);
            // Each expression gets its own seed (0, 1, 2, ...), so the same value in different
            // positions hashes differently before the XOR combines them.
            h ^= hashValue(seed, obj);
            seed++;
        }
        log.offer(h);
    }

    public static int hashValue(int seed, Object obj) {
        seed = MurmurHash.hashLong(seed, 0);
        // A null gives 0, which leaves the XOR unchanged.
        if (obj == null)
            return 0;
        if (obj instanceof Double)
            return MurmurHash.hashLong(Double.doubleToLongBits((Double)obj), seed);
        else if (obj instanceof Boolean)
            return MurmurHash.hashLong(((Boolean) obj) ? 0L : -1L, seed);
        // Anything other than a Double or Boolean is hashed by its UTF-8 string form, so values
        // that print alike count as one.
        return MurmurHash.hash(obj.toString().getBytes(Charsets.UTF_8), seed);
    }

    @Override
    public Tree flip() {
        HLLTree tree = new HLLTree(log);
        this.log = newLog();
        return tree;
    }
}
