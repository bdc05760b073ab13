/*
 * Re-merges sketches that arrive as compressed strings: each row's expression value is decoded and
 * added to one SimpleHLLMerger, and flip wraps that merger's flipped sketch in an HLLTree.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;

public class MergeHLLState implements State {
    private final Scalar<String> expr;
    private final SimpleHLLMerger merger;

    public MergeHLLState(Scalar<String> expr) {
        this.expr = expr;
        merger = new SimpleHLLMerger();
    }

    @Override
    public void yield(Scope scope, Object value) {
        merger.add(HyperLogLog.fromCompressedString(expr.eval(scope, value)));
    }

    @Override
    public Tree flip() {
        return new HLLTree(merger.flip());
    }
}
