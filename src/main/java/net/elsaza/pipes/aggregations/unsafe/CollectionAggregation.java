/*
 * Collects the value of one key expression for every record into a collection, with subclasses
 * choosing the collection kind and the name used in toString. A state adds values to its current
 * collection and, on flip, hands that collection to a tree and starts a new one. Mergers keep the
 * trees they receive in arrival order and, on get, copy all their values into a fresh collection.
 * Evaluation returns the collection held by the merged tree.
 */
package net.elsaza.pipes.aggregations.unsafe;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SimpleMerger;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

public abstract class CollectionAggregation implements Aggregation<Iterable> {
    private static final long serialVersionUID = 1L;
    private final Scalar<Object> key;
    /**
     * Result type: a sequence whose element type is the key expression's type.
     */
    private final SeqType type;

    public CollectionAggregation(ArgQueue queue) throws PipeException {
        key = queue.scalar(Type.OBJECT).get();
        type = new SeqType(key.type());
    }

    public abstract String name();
    /**
     * Called for every state period and every merged result, so each call must return a new empty
     * collection.
     */
    public abstract Collection makeCollection();

    @Override
    public String toString() {
        return name() + "(" + key + ")";
    }

    @Override
    public State newState(int flips) {
        return new MyState();
    }

    @Override
    public FullMerger newMerger() {
        return SimpleMerger.makeFullMerger(new MyMerger());
    }

    @Override
    public InsertMerger newInsertMerger() {
        return SimpleMerger.makeInsertMerger(new MyMerger());
    }

    @Override
    public Type<Iterable> type() {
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
        // Fixed weight, not based on the number of values collected.
        return 32768;
    }

    private static class MyTree implements Tree {
        private static final long serialVersionUID = 1L;

        /**
         * The collection handed over at flip, stored without copying.
         */
        private final Collection value;

        public MyTree(Collection value) {
            this.value = value;
        }
    }

    @Override
    public Iterable eval(Scope parent, Tree tree, WindowBounds bounds) {
        // Returns the tree's own collection, not a copy.
        return ((MyTree)tree).value;
    }

    private class MyMerger extends SimpleMerger.Base<MyTree> {
        /**
         * MyTree does not override equals, so trees are kept and removed by identity, and two
         * trees with equal contents stay separate entries; the linked set keeps arrival order.
         */
        private final Set<MyTree> value = new LinkedHashSet<>();

        @Override
        public void addQ(MyTree tree) {
            value.add(tree);
        }

        @Override
        public void removeQ(MyTree tree) {
            value.remove(tree);
        }

        public void clear() {
            value.clear();
        }

        @Override
        public MyTree get() {
            // Merging uses the subclass collection, so trees [a,b] and [b] give [a,b,b] for a list
            // and [a,b] for a linked set.
            Collection collection = makeCollection();
            for(MyTree tree : value)
                collection.addAll(tree.value);
            return new MyTree(collection);
        }
    }

    private class MyState implements State {
        /**
         * Replaced at each flip.
         */
        private volatile Collection value = makeCollection();

        @Override
        public void yield(Scope parent, Object obj) {
            value.add(key.eval(parent, obj));
        }

        @Override
        public Tree flip() {
            // The tree takes the current collection and the state moves on to a new one, so later
            // yields never reach a flipped tree.
            MyTree tree = new MyTree(value);
            value = makeCollection();
            return tree;
        }
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        key.visit(parent, visitor);
        return visitor.newScope();
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(key);
    }
}
