/*
 * Measures how much the sets of values produced by several expressions overlap, as the size of
 * their shared values divided by the size of all their values combined. Each state keeps exact
 * sets of distinct values per expression, then switches to MinHash sketches once enough distinct
 * values have been added. A flip turns the current state into either an exact tree or a sketch
 * tree and resets the state to exact mode. The insert merger unions exact trees, but once any
 * sketch tree arrives it converts everything to MinHash form. Evaluation computes the exact ratio
 * or asks MinHash for an estimate.
 */
package net.elsaza.pipes.aggregations.similarity;

import java.util.Arrays;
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

@Export("similarity")
@Help(key = "aggregation-similarity")
public class SimilarityAggregation implements Aggregation<Double> {
    private static final long serialVersionUID = 1L;
    /**
     * One expression per compared set; every tree stores its sets or sketches in the same index
     * order as this array.
     */
    private final Scalar[] exprs;
    /**
     * Size given to every MinHashState, used both in states and when the merger hashes exact
     * trees.
     */
    private final int sz = 4096;
    /**
     * Count of new distinct insertions, summed over all expressions, that triggers the switch from
     * exact sets to sketches.
     */
    private final int threshold;

    public SimilarityAggregation(ArgQueue queue) throws PipeException {
        // Default switch point of 1024 distinct insertions.
        this(1024, queue);
    }

    public SimilarityAggregation(int threshold, ArgQueue queue) throws PipeException {
        this.threshold = threshold;
        exprs = queue.scalar(Type.OBJECT).array();
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        for (Scalar expr : exprs)
            expr.visit(parent, visitor);
        return visitor.newScope();
    }

    @Override
    public State newState(int flips) {
        return new MyState(flips);
    }

    @Override
    public FullMerger newMerger() {
        return new AutoFullMerger(newInsertMerger());
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new MyInsertMerger();
    }

    /**
     * Exact form: one set of distinct evaluated values per expression.
     */
    private static class DeterministicTree implements Tree {
        private static final long serialVersionUID = 1L;

        private final Set<Object>[] sets;

        public DeterministicTree(Set<Object>[] sets) {
            this.sets = sets;
        }
    }

    /**
     * Sketch form: one MinHash per expression.
     */
    private static class SketchTree implements Tree {
        private static final long serialVersionUID = 1L;

        private final MinHash[] minHashes;

        public SketchTree(MinHash[] minHashes) {
            this.minHashes = minHashes;
        }
    }

    private class MyState implements State {
        /**
         * Null while in exact mode; once filled, the state stays in sketch mode until the next
         * flip.
         */
        private MinHashState[] states;

        private Set<Object>[] sets;
        /**
         * Counts insertions that added a new value to some set, so with two expressions and every
         * record giving two new values, 512 records reach the default threshold of 1024.
         */
        private int total;

        public MyState(int flips) {
            sets = new Set[exprs.length];
            for (int i = 0; i < exprs.length; i++)
                sets[i] = new HashSet<>();
        }

        private void fillSketch() {
            states = new MinHashState[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                states[i] = new MinHashState(sz);
                for (Object e : sets[i])
                    states[i].add(MinHash.hash(e));

                // The exact sets are emptied after hashing; in sketch mode yield no longer touches
                // them.
                sets[i] = new HashSet<>();
            }
            total = 0;
        }

        private void clear() {
            states = null;
            total = 0;
            for (int i = 0; i < exprs.length; i++)
                sets[i] = new HashSet<>();
        }

        @Override
        public void yield(Scope parent, Object obj) {
            // Sketch mode: every value is hashed straight into its expression's sketch, with no
            // distinct counting.
            if (states != null) {
                for (int i = 0; i < exprs.length; i++)
                    states[i].add(MinHash.hash(exprs[i].eval(parent, obj)));
            } else {
                for (int i = 0; i < exprs.length; i++) {
                    if (sets[i].add(exprs[i].eval(parent, obj)))
                        total++;
                }
                // exact sets are replaced by MinHash sketches once enough distinct values are seen
                if (total >= threshold)
                    fillSketch();
            }
        }

        @Override
        public Tree flip() {
            Tree tree;
            if (states != null) {
                tree = new SketchTree(Arrays.stream(states).map(MinHashState::get).toArray(MinHash[]::new));
            } else {
                tree = new DeterministicTree(Arrays.stream(sets).map(HashSet::new).toArray(Set[]::new));
            }
            // Resetting here makes each period start in exact mode, whatever mode the previous
            // period ended in.
            clear();
            return tree;
        }
    }

    /**
     * Stays in exact mode while it sees only exact trees and switches for good to sketch mode on
     * the first sketch tree, until clear.
     */
    private class MyInsertMerger extends InsertMerger.Base<Tree> {
        private MinHashInsertMerger[] mergers = null;
        /**
         * Pending exact trees, kept only while no sketch has arrived.
         */
        private final Multiset<DeterministicTree> set = HashMultiset.create();

        private void fillSketch() {
            mergers = new MinHashInsertMerger[exprs.length];
            for (int i = 0; i < exprs.length; i++)
                mergers[i] = new MinHashInsertMerger();

            for (DeterministicTree tree : set)
                addDetTree(tree);

            set.clear();
        }

        @Override
        public void clear() {
            mergers = null;
            set.clear();
        }

        private void addDetTree(DeterministicTree tree) {
            // One state is reused for all expressions and cleared before each, so each
            // expression's values are hashed separately.
            MinHashState state = new MinHashState(sz);
            for (int i = 0; i < exprs.length; i++) {
                state.clear();

                for (Object o : tree.sets[i])
                    state.add(MinHash.hash(o));

                mergers[i].add(state.get());
            }
        }

        public void pushQ(Tree tree) {
            if (tree instanceof DeterministicTree) {
                DeterministicTree myTree = (DeterministicTree) tree;
                // In sketch mode an exact tree is hashed immediately instead of being kept.
                if (mergers != null) {
                    addDetTree(myTree);
                } else {
                    set.add(myTree);
                }
            } else {
                SketchTree myTree = (SketchTree) tree;
                // any sketch forces all pending exact trees into sketch form
                if (mergers == null) {
                    fillSketch();
                }
                MinHash[] minHashes = myTree.minHashes;
                for (int i = 0; i < minHashes.length; i++)
                    mergers[i].add(minHashes[i]);
            }
        }

        @Override
        public Tree get() {
            if (mergers != null) {
                MinHash[] hashes = new MinHash[exprs.length];
                for (int i = 0; i < exprs.length; i++)
                    hashes[i] = mergers[i].get();
                return new SketchTree(hashes);
            } else {
                // Exact result: per expression, the union of that expression's set over every
                // pending tree; with no trees pushed, every set is empty.
                Set<Object>[] finalSets = new HashSet[exprs.length];
                for (int i = 0; i < exprs.length; i++)
                    finalSets[i] = new HashSet<>();
                for (DeterministicTree tree : set) {
                    for (int i = 0; i < exprs.length; i++) {
                        finalSets[i].addAll(tree.sets[i]);
                    }
                }
                return new DeterministicTree(finalSets);
            }
        }

    }

    @Override
    public String toString() {
        return "similarity(" + Iterables.join(", ", exprs) + ")";
    }


    @Override
    public Double eval(Scope parent, Tree tree, WindowBounds bounds) {
        if (tree instanceof DeterministicTree) {
            DeterministicTree myTree = (DeterministicTree) tree;
            Set<Object> union = new HashSet<>();
            Arrays.stream(myTree.sets).forEach(union::addAll);
            // An empty union gives null instead of dividing zero by zero.
            if (union.size() == 0)
                return null;
            // The intersection starts from the first set and keeps only values found in every
            // other set, so {a,b,c} and {b,c,d} give intersection 2 over union 4, which is 0.5.
            final Set<Object> insersection = new HashSet<>(myTree.sets[0]);
            for (int i = 1; i < myTree.sets.length; i++) {
                insersection.retainAll(myTree.sets[i]);
            }
            return ((double) insersection.size()) / union.size();
        } else {
            SketchTree myTree = (SketchTree) tree;
            // The sketch result is an estimate computed by MinHash from the per-expression
            // sketches.
            return MinHash.similarity(myTree.minHashes);
        }

    }

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    @Override
    public long ttl() {
        return 1L;
    }

    @Override
    public long weight() {
        // With the default threshold this is 8 * max(4096, 1024) = 32768; a threshold of 10000
        // would give 80000.
        return 8 * Math.max(sz, threshold);
    }

    public void validate(ValidationContext context) throws PipeException {
        // Validation of the expressions is handed to the context.
        context.defer(exprs);
    }

    @Override
    public Type<Double> type() {
        return Type.NUMBER;
    }
}
