/*
 * Groups records by the value of a key expression and runs a separate copy of an inner aggregation
 * for each key, producing a map from key to that key's result. States hold one inner state per key
 * and, on flip, turn them into a map of inner trees. The full merger keeps one inner full merger
 * per key and uses push and pop counters to tell which keys the oldest tree touched, dropping keys
 * that have no trees left. The insert merger just feeds each key's trees to an inner insert
 * merger.
 */
package net.elsaza.pipes.aggregations.unsafe;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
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
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.MapType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LongQueue;

@Export("map")
@Help(key = "aggregation-map")
public class MapAggregation implements Aggregation<Map> {
    private static final long serialVersionUID = 1L;
    private final Scalar<Object> key;
    /**
     * Inner aggregation applied separately to the records of each key.
     */
    private final Aggregation<Object> value;
    private final MapType type;

    public MapAggregation(ArgQueue queue) throws PipeException {
        key = queue.scalar(Type.OBJECT).get();
        value = queue.aggregation(Type.OBJECT).get();
        type = new MapType(key.type(), value.type());
    }

    @Override
    public String toString() {
        return "map(" + key + ", " + value + ")";
    }

    @Override
    public State newState(int flips) {
        return new MyState();
    }

    @Override
    public FullMerger newMerger() {
        return new MyFullMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new MyInsertMerger();
    }

    @Override
    public Type<Map> type() {
        return type;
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
        return 40960;
    }

    private static class MyTree implements Tree {
        private static final long serialVersionUID = 1L;

        public MyTree(Map<Object, Tree> value) {
            this.value = value;
        }

        /**
         * Key to the inner aggregation's tree for the records with that key.
         */
        private final Map<Object, Tree> value;
    }

    @Override
    public Map eval(Scope parent, Tree tree, WindowBounds bounds) {
        // Each inner tree is evaluated by the inner aggregation with the same scope and bounds;
        // the linked map keeps the tree's key order.
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        ((MyTree)tree).value.entrySet().stream().forEach(x -> {
            map.put(x.getKey(), value.eval(parent, x.getValue(), bounds));
        });
        return map;
    }

    private class MyFullMerger extends FullMerger.Base<MyTree> {
        private final Map<Object, InnerMerger> map = new LinkedHashMap<>();

        /**
         * Counters used as tree numbers: the nth pushed tree is taken to be the one removed by the
         * nth pop.
         */
        private long push = 0, pop = 0;

        @Override
        public void pushQ(MyTree tree) {
            push++;
            // A key's inner merger is created the first time the key appears, and only keys
            // present in this tree get a push.
            for(Map.Entry<Object, Tree> entry : tree.value.entrySet())
                map.computeIfAbsent(entry.getKey(), x -> new InnerMerger()).push(entry.getValue());
        }

        @Override
        public void pop() {
            pop++;
            // Example: trees 1 with keys a and b, 2 with b, 3 with a give queues a [1,3] and b
            // [1,2]; pop 1 pops both, leaving a [3] and b [2]; pop 2 pops only b, whose queue is
            // now empty, so b is removed.
            map.entrySet().removeIf(x -> x.getValue().maybePop(pop));
        }

        @Override
        public void clear() {
            // Resetting both counters restarts tree numbering at 1, matching the empty map.
            pop = 0;
            push = 0;
            map.clear();
        }

        @Override
        public MyTree get() {
            // Keys keep their first insertion order; an inner merger may give a null tree.
            Map<Object, Tree> trees = new LinkedHashMap<>();
            map.forEach((k, v) -> trees.put(k, v.get()));
            return new MyTree(trees);
        }

        private class InnerMerger {
            /**
             * Each key has its own inner full merger plus the push numbers of the trees that
             * reached it, oldest first.
             */
            private final FullMerger merger = value.newMerger();
            private final LongQueue queue = new LongQueue();

            // pops only when the oldest tree pushed for this key is the one leaving the window;
            // returns true once the key has no trees left
            public boolean maybePop(long thisPop) {
                // A key is removed as soon as its queue empties, so a key still in the map always
                // has a number to peek at.
                if (thisPop < queue.peek())
                    return false;
                merger.pop();
                queue.dequeue();
                return queue.isEmpty();
            }

            public void push(Tree tree) {
                merger.push(tree);
                // The outer push counter is already incremented, so the first tree is recorded as
                // 1, matching the value of the first pop.
                queue.enqueue(push);
            }

            public Tree get() {
                return merger.get();
            }
        }
    }

    private class MyInsertMerger extends InsertMerger.Base<MyTree> {
        /**
         * Key to inner insert merger; keys are never removed except by clear.
         */
        private final Map<Object, InsertMerger> map = new LinkedHashMap<>();

        @Override
        public void pushQ(MyTree tree) {
            for(Map.Entry<Object, Tree> entry : tree.value.entrySet())
                map.computeIfAbsent(entry.getKey(), x -> value.newInsertMerger()).push(entry.getValue());
        }

        @Override
        public void clear() {
            map.clear();
        }

        @Override
        public MyTree get() {
            Map<Object, Tree> trees = new LinkedHashMap<>();
            map.forEach((k, v) -> trees.put(k, v.get()));
            return new MyTree(trees);
        }
    }

    private class MyState implements State {
        /**
         * Key to that key's inner state, created on first use and kept in first-seen key order.
         */
        private volatile Map<Object, State> map = new LinkedHashMap<>();

        @Override
        public void yield(Scope parent, Object obj) {
            State state = map.computeIfAbsent(key.eval(parent, obj), x ->
                    value.newState(0));
            state.yield(parent, obj);
        }

        @Override
        public Tree flip() {
            Map<Object, Tree> trees = new LinkedHashMap<>();
            // Each inner state is flipped into a tree, then the map is emptied so the next period
            // starts with no keys.
            map.forEach((k, v) -> trees.put(k, v.flip()));
            map.clear();
            return new MyTree(trees);
        }
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        key.visit(parent, visitor);
        // Both the key expression and the inner aggregation report their properties before a new
        // scope is returned.
        value.visit(parent, visitor);
        return visitor.newScope();
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(key, value);
    }
}
