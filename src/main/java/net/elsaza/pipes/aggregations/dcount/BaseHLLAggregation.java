/*
 * Shared base for aggregations whose per-window result is a HyperLogLog sketch wrapped in an
 * HLLTree. Subclasses create the state that fills a sketch and turn a finished sketch into a
 * value. Partial trees are combined by an insert merger backed by a SimpleHLLMerger, and the full
 * merger just wraps that insert merger.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.AutoFullMerger;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;

public abstract class BaseHLLAggregation<T> implements Aggregation<T> {
    private static final long serialVersionUID = 1L;

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    @Override
    public abstract State newState(int index);

    @Override
    public FullMerger newMerger() {
        return new AutoFullMerger(newInsertMerger());
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new MyInsertMerger();
    }

    @Override
    public abstract long ttl();

    @Override
    public T eval(Scope scope, Tree tree, WindowBounds bounds) {
        // The cast assumes every tree reaching here came from this aggregation's states or merger.
        return eval(((HLLTree)tree).log());
    }

    public abstract T eval(HyperLogLog log);

    private class MyInsertMerger extends InsertMerger.Base<HLLTree> {
        private final SimpleHLLMerger merger = new SimpleHLLMerger();

        @Override
        public void clear() {
            merger.clear();
        }

        @Override
        public void pushQ(HLLTree tree) {
            merger.add(tree.log());
        }

        @Override
        public HLLTree get() {
            return new HLLTree(merger.get());
        }
    }
}
