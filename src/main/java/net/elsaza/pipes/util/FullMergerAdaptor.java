/*
 * Adapts an InsertMerger to FullMerger.Base for trees: pushQ, clear and get pass straight to the
 * wrapped merger, and pop does nothing.
 */
package net.elsaza.pipes.util;

import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.Tree;

public class FullMergerAdaptor extends FullMerger.Base<Tree> {
    private final InsertMerger merger;

    public FullMergerAdaptor(InsertMerger merger) {
        this.merger = merger;
    }

    @Override
    public void pop() {
    }

    public void pushQ(Tree tree) {
        merger.push(tree);
    }

    @Override
    public void clear() {
        merger.clear();
    }

    @Override
    public Tree get() {
        return merger.get();
    }
}
