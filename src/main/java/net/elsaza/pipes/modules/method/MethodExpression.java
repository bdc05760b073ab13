/*
 * Holds a scalar expression that calls a bound method on the values of its argument expressions,
 * and supports aggregation by fanning states, mergers and trees out to one per argument. Its level
 * is the lowest of the given level and every argument's level. Its ttl is the highest argument
 * ttl, never below 1. Its weight is a fixed overhead plus the argument weights. MyState passes
 * every yielded object to every argument state, and flip packs their trees into a MethodTree in
 * argument order. The mergers unpack a MethodTree's trees by position, so states, trees and
 * mergers must keep the args order.
 */
package net.elsaza.pipes.modules.method;

import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FullMerger;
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
import net.elsaza.pipes.types.Type;

public class MethodExpression<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;

    private final String repr;
    private final BoundMethod method;
    private final Expression<?>[] args;
    private final Type<T> type;
    private final Level level;
    private final long ttl;
    private final long weight;

    public MethodExpression(String repr, Type<T> type, Level level, FreeMethod method, Expression[] args) throws PipeException {
        this.repr = repr;
        this.args = args;
        // Arguments are bound here, so the eval calls pass only the scope, the object or the tree.
        this.method = new BoundMethod(method, args);
        this.type = type;
        this.level = Level.min(level, Level.min(args));
        this.ttl = initTtl(args);
        this.weight = initWeight(args);
    }

    private static long initTtl(Expression[] args) {
        // Starts at 1, so a method with no arguments still has a ttl of 1.
        long ttl = 1;
        for (Expression arg : args)
            ttl = Math.max(ttl, arg.ttl());
        return ttl;
    }

    private static long initWeight(Expression[] args) {
        // With two arguments the overhead is 8*(2+2) + 32 = 64, before the argument weights are
        // added.
        long weight = 8*(2+args.length) + 32;
        for (Expression arg : args)
            weight += arg.weight();
        return weight;
    }

    @Override
    public State newState(int flips) {
        return new MyState(flips);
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
    public T eval(Scope parent, Object obj) {
        return type.cast(method.eval(parent, obj));
    }

    @Override
    public Type<T> type() {
        return type;
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public long ttl() {
        return ttl;
    }

    @Override
    public long weight() {
        return weight;
    }

    @Override
    public String toString() {
        return repr;
    }

    /**
     * Evaluates over a tree built by these states and mergers, limited to the given window bounds.
     */
    @Override
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        return type.cast(method.eval(parent, tree, bounds));
    }

    public void validate(ValidationContext context) throws PipeException {
        // Arguments are handed to the context for deferred validation instead of being checked
        // here.
        context.defer(args);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        // Visits every argument in order, then opens a new scope on the visitor.
        for (Expression<?> expr : args)
            expr.visit(parent, visitor);
        return visitor.newScope();
    }

    private class MyState implements State {
        /**
         * Entry i is the aggregation state of args[i].
         */
        private State[] states;

        private MyState(int flips) {
            states = new State[args.length];
            for (int i = 0; i < args.length; i++)
                states[i] = Level.asAggregation(args[i]).newState(flips);
        }

        @Override
        public void yield(Scope parent, Object obj) {
            for (State state : states)
                state.yield(parent, obj);
        }

        @Override
        public Tree flip() {
            Tree[] trees = new Tree[states.length];
            for (int i = 0; i < states.length; i++)
                trees[i] = states[i].flip();
            return new MethodTree(trees);
        }
    }

    private class MyFullMerger extends FullMerger.Base<MethodTree> {
        private final FullMerger[] mergers;

        private MyFullMerger() {
            mergers = new FullMerger[args.length];
            for (int i = 0; i < args.length; i++)
                mergers[i] = Level.asAggregation(args[i]).newMerger();
        }

        @Override
        public void pushQ(MethodTree tree) {
            // Pairs tree.trees[i] with mergers[i]; the tree must come from this expression's
            // states or mergers.
            InsertMerger.pushMany(mergers, tree.trees);
        }

        @Override
        public void pop() {
            FullMerger.popMany(mergers);
        }

        @Override
        public void clear() {
            InsertMerger.clearMany(mergers);
        }

        @Override
        public MethodTree get() {
            // Each argument's merged tree is collected back into one MethodTree in argument order.
            return new MethodTree(InsertMerger.getMany(mergers));
        }
    }

    private class MyInsertMerger extends InsertMerger.Base<MethodTree> {
        private final InsertMerger[] mergers;

        private MyInsertMerger() {
            mergers = new InsertMerger[args.length];
            for (int i = 0; i < args.length; i++)
                mergers[i] = Level.asAggregation(args[i]).newInsertMerger();
        }

        @Override
        public void pushQ(MethodTree tree) {
            InsertMerger.pushMany(mergers, tree.trees);
        }

        @Override
        public void clear() {
            InsertMerger.clearMany(mergers);
        }

        @Override
        public MethodTree get() {
            return new MethodTree(InsertMerger.getMany(mergers));
        }
    }

}
