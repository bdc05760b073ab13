/*
 * Keeps, for each flip, the single event whose sort fields rank first, and reports the output
 * expression's value for that event. Each yield builds a ComparableAtom from the value, scope,
 * event and sort fields. MyState keeps the best atom so far, and flip hands it off in a MyTree and
 * starts empty again. MyInsertMerger applies the same comparison across trees, and eval unwraps
 * the kept atom's value, giving null when no event was kept.
 */
package net.elsaza.pipes.aggregations;

import java.util.Locale;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.AutoFullMerger;
import net.elsaza.pipes.ComparableAtom;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SortField;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.model.SortFieldImpl;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

/**
 * Implements an aggregation to select one of the given events, based on the given
 * comparator.
 *
 * @param <T> output type
 */
public abstract class OrderAggregation<T> implements Aggregation<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Sort fields that rank events; never empty, as the constructor checks. The single-expression
     * constructors rank by the output expression itself through one SortFieldImpl.
     */
    private final SortField[] comp;
    private final Scalar<T> expr;
    private final String desc;
    private final boolean reverse;
    /**
     * Set to 1 by default and -1 when reverse is set; it is multiplied into compareTo so one test
     * serves both directions.
     */
    private final int ordering;

    public OrderAggregation(Scalar<? extends Comparable> expr, boolean reverse, String desc) throws PipeException {
        this(expr, expr, reverse, desc);
    }

    public OrderAggregation(Scalar expr, Evaluable<? extends Comparable> comp, boolean reverse, String desc) throws PipeException {
        this(expr, new SortField[] {
                new SortFieldImpl(comp, false)
        }, reverse, desc);
    }

    public OrderAggregation(Scalar expr, SortField[] comp, boolean reverse, String desc) throws PipeException {
        PipeException.check(comp.length > 0, "Must define sort fields.");
        this.reverse = reverse;
        this.expr = expr;
        this.comp = comp;
        // A null Locale makes String.format apply no localization. The pattern gets the expression
        // as its first argument and the comma-joined sort fields as its second, so "min(%s)" uses
        // only the first.
        this.desc = String.format((Locale) null, desc, expr, Iterables.join(", ", comp));
        this.ordering = reverse ? -1 : 1;
    }

    @Override
    public Type<T> type() {
        return expr.type();
    }

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    /**
     * The flips count is not used; every state starts with no atom.
     */
    @Override
    public State newState(int flips) {
        return new MyState();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new MyInsertMerger();
    }

    @Override
    public FullMerger newMerger() {
        // Full merging is built from this class's insert merger by AutoFullMerger.
        return new AutoFullMerger(newInsertMerger());
    }

    @Override
    public long ttl() {
        return expr.ttl();
    }

    @Override
    public String toString() {
        return desc;
    }

    @Override
    public long weight() {
        return 72L;
    }

    @Override
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        ComparableAtom atom = ((MyTree)tree).atom;
        if (atom == null)
            return null;
        return (T)atom.value();
    }

    /**
     * The output expression is deferred to the context, while each sort field validates itself
     * directly.
     */
    public void validate(ValidationContext context) throws PipeException {
        context.defer(expr);
        for (SortField field : comp)
            field.validate(context);
    }

    /**
     * Filter applied to each evaluated value before it is ranked; subclasses override it, for
     * example to drop nulls, and an event whose value returns false is never kept.
     */
    public boolean accept(T eval) {
        return true;
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        for (SortField field : comp)
            field.visit(parent, visitor);
        return expr.visit(parent, visitor);
    }

    private static class MyTree<T> implements Tree {
        private static final long serialVersionUID = 1L;

        private final ComparableAtom atom;

        private MyTree(ComparableAtom atom) {
            this.atom = atom;
        }
    }

    private class MyState implements State {
        private ComparableAtom atom = null;

        @Override
        public void yield(Scope parent, Object obj) {
            T eval = expr.eval(parent, obj);
            if (!accept(eval)) return;
            ComparableAtom maybeAtom = ComparableAtom.create(eval, parent, obj, comp);
            // Without reverse the test is compareTo < 0, so only a strictly lower atom replaces
            // the kept one and ties keep the earliest event. With reverse it is -compareTo < 1,
            // that is compareTo >= 0, so a higher or equal atom replaces it and ties keep the
            // latest. For compareTo = 0: 0 < 0 fails, but -0 < 1 passes.
            if (atom == null || ordering *maybeAtom.compareTo(atom) < (reverse ? 1 : 0))
                atom = maybeAtom;
        }

        @Override
        public Tree flip() {
            // Resetting after the hand-off makes each flip rank only its own events.
            MyTree<T> mergeable = new MyTree<>(atom);
            atom = null;
            return mergeable;
        }
    }

    private class MyInsertMerger extends InsertMerger.Base<MyTree<T>> {
        private ComparableAtom atom = null;

        @Override
        public void clear() {
            atom = null;
        }

        @Override
        public void pushQ(MyTree<T> tree) {
            // Trees from flips with no accepted events carry a null atom and are ignored, so they
            // never displace a kept atom.
            if (tree == null || tree.atom == null) return;

            // Uses the same test as MyState.yield, so ties resolve the same way: the earlier
            // pushed tree wins without reverse, the later one with reverse.
            if (atom == null ||
                    ordering * tree.atom.compareTo(atom) <
                            (reverse ? 1 : 0))
                atom = tree.atom;
        }

        @Override
        public MyTree<T> get() {
            // May wrap a null atom when nothing was pushed; eval then returns null.
            return new MyTree<>(atom);
        }
    }
}
