/*
 * Counts distinct combinations of the expression values. Each state keeps the exact set of values
 * until it holds threshold entries (1024 by default), then rehashes them into a HyperLogLog with
 * 4096 registers and keeps only the sketch. flip hands out either an exact-set tree or a sketch
 * tree. The merger follows the same pattern, buffering exact trees until their summed size passes
 * the threshold, so eval returns an exact count on small inputs and an estimate otherwise.
 */
package net.elsaza.pipes.aggregations.dcount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.AutoFullMerger;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

@Export("dcount")
@Help(key = "aggregation-dcount")
public class DCountAggregation implements Aggregation<Double> {
    private static final long serialVersionUID = 1L;
    private final int threshold;
    private final Scalar[] exprs;

    public DCountAggregation(ArgQueue args) throws PipeException {
        this(1024, args);
    }

    public DCountAggregation(int threshold, ArgQueue args) throws PipeException {
        this.threshold = threshold;
        this.exprs = args.scalar(Type.OBJECT).array();
    }

    @Override
    public State newState(int index) {
        return new MyState(index);
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new MyMerger();
    }

    @Override
    public FullMerger newMerger() {
        return new AutoFullMerger(newInsertMerger());
    }

    @Override
    public String toString() {
        return "dcount(" + Iterables.join(", ", exprs) + ")";
    }

    @Override
    public Double eval(Scope scope, Tree tree, WindowBounds win) {
        if (tree instanceof DeterministicTree) {
            DeterministicTree myTree = (DeterministicTree) tree;
            return (double) myTree.S.size();
        } else {
            SketchTree myTree = (SketchTree) tree;
            return (double) myTree.sketch.cardinality();
        }
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        for (Scalar scalar : exprs)
            scalar.visit(scope, visitor);
        return visitor.newScope();
    }

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    @Override
    public long ttl() {
        return 1;
    }

    @Override
    public long weight() {
        return 1 << 16;
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(exprs);
    }

    @Override
    public Type<Double> type() {
        return Type.NUMBER;
    }

    /**
     * S is the exact set of distinct values
     */
    private static class DeterministicTree implements Tree {
        private static final long serialVersionUID = 1L;
        private final Set S;

        public DeterministicTree(Set S) {
            this.S = S;
        }
    }

    private static class SketchTree implements Tree {
        private static final long serialVersionUID = 1L;
        private final HyperLogLog sketch;

        public SketchTree(HyperLogLog sketch) {
            this.sketch = sketch;
        }
    }

    /**
     * Hashes each set element exactly as yield would have hashed the same row. With several
     * expressions the element is the list of values, hashed with seeds 0, 1, ... and XORed; with
     * one expression it is hashed whole with seed 0, even if it is itself iterable. This keeps
     * rows seen before and after the switch consistent in the sketch.
     */
    private void fillSketch(Set set, HyperLogLog sketch) {
        for (Object value : set) {
            int h = 0;
            int seed = 0;
            if (exprs.length != 1 && value instanceof Iterable) {
                for (Object obj : (Iterable) value) {
                    h ^= CreateHLLState.hashValue(seed++, obj);
                }
            } else {
                h ^= CreateHLLState.hashValue(0, value);
            }
            sketch.offer(h);
        }
    }

    private class MyState implements State {
        private HyperLogLog sketch = null;
        private Set S = new HashSet<>();

        public MyState(int index) {
        }

        @Override
        public void yield(Scope scope, Object value) {
            // The check runs before the new row is stored, so with threshold 1024 the set fills to
            // 1024 entries and the next row, duplicate or not, triggers the switch.
            if (sketch == null && S.size() >= threshold) {  // from deterministic to sketch state
                sketch = new HyperLogLog(12);
                fillSketch(S, sketch);
                // Once the sketch exists the set stays empty until flip returns the state to exact
                // mode.
                S.clear();
            }
            if (sketch != null) {
                // combine the hashes of all expression values and offer them to the sketch
                int seed = 0;
                int h = 0;
                for (Scalar expr : exprs) {
                    Object obj = expr.eval(scope, value);
                    h ^= CreateHLLState.hashValue(seed, obj);
                    seed++;
                }
                sketch.offer(h);
            } else
                S.add(findValue(scope, value));
        }

        /**
         * With one expression the raw value is stored; with more, an ArrayList of the values,
         * whose equals compares element by element, so equal combinations collapse in the set.
         */
        private Object findValue(Scope scope, Object value) {
            Object result;
            if (exprs.length == 1) {
                result = exprs[0].eval(scope, value);
            } else {
                ArrayList list = new ArrayList();
                for (Scalar e : exprs)
                    list.add(e.eval(scope, value));
                result = list;
            }
            return result;
        }

        @Override
        public Tree flip() {
            // Built before the reset because the tree keeps the current sketch object.
            Tree tree = makeTree();
            sketch = null;
            S.clear();
            return tree;
        }

        private Tree makeTree() {
            if (sketch != null) {
                return new SketchTree(sketch);
            } else {
                // The set is copied because the original is cleared right after.
                return new DeterministicTree(new HashSet(this.S));
            }
        }
    }


    private class MyMerger extends InsertMerger.Base<Tree> {
        /**
         * Exact trees waiting to be unioned; this holds nothing once the merger has switched to
         * the sketch.
         */
        private final Multiset<DeterministicTree> set = HashMultiset.create();
        private HLLMerger sketch = null;
        /**
         * Sum of the sizes of exact trees plus the offer totals of sketch trees, so values shared
         * between trees are counted again and this can exceed the distinct count.
         */
        private int count = 0;

        public MyMerger() {
        }

        public void pushQ(Tree tree) {
            if (tree instanceof DeterministicTree) {
                DeterministicTree myTree = (DeterministicTree) tree;
                count += myTree.S.size();
                // Strictly greater than the threshold here, unlike the state's check. For example,
                // with threshold 1024 and two trees of 600, the second push switches, folding the
                // first tree into the sketch and converting the second.
                if (sketch == null && count > threshold) {
                    initalizeSketch();
                }
                if (sketch == null) set.add(myTree);
                else {
                    HyperLogLog hll = new HyperLogLog(12);
                    fillSketch(myTree.S, hll);
                    sketch.add(hll);
                }
            } else {
                SketchTree myTree = (SketchTree) tree;
                count += myTree.sketch.total();
                // Any sketch tree forces sketch mode, since a sketch cannot be turned back into
                // exact values.
                if(sketch == null) {
                    initalizeSketch();
                }
                sketch.add(myTree.sketch);
            }
        }

        /**
         * Folds all buffered exact trees into one sketch before clearing them, so nothing buffered
         * is lost.
         */
        private void initalizeSketch() {
            sketch = new SimpleHLLMerger();
            HyperLogLog hll = new HyperLogLog(12);
            for (DeterministicTree tree : set) {
                fillSketch(tree.S, hll);
            }
            sketch.add(hll);
            set.clear();
        }

        @Override
        public Tree get() {
            if (sketch == null) {
                Set finalSet = new HashSet<>();
                for (DeterministicTree tree : set) {
                    finalSet.addAll(tree.S);
                }
                return new DeterministicTree(finalSet);
            }
            return new SketchTree(sketch.get());
        }

        @Override
        public void clear() {
            set.clear();
            count = 0;
            sketch = null;
        }
    }

}
