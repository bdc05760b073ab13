/*
 * Passes each call on to delegate(), which subclasses supply and which is called again on every
 * method; the per-object eval goes through Level.asScalar, while the state, mergers and tree eval
 * go through Level.asAggregation, so each call sees the delegate in the form it needs.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

/**
 * An expression that does what its delegate does; subclasses override what they change.
 */
public abstract class ForwardingExpression<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;

    public abstract Expression<T> delegate();

    @Override
    public Type<T> type() {
        return delegate().type();
    }

    @Override
    public Level level() {
        return delegate().level();
    }

    @Override
    public long ttl() {
        return delegate().ttl();
    }

    @Override
    public long weight() {
        return delegate().weight();
    }

    @Override
    public void validate(ValidationContext context) throws PipeException {
        // Hands the delegate to the context's defer rather than validating anything here.
        context.defer(delegate());
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return delegate().visit(parent, visitor);
    }

    @Override
    public State newState(int flips) {
        return Level.asAggregation(delegate()).newState(flips);
    }

    @Override
    public FullMerger newMerger() {
        return Level.asAggregation(delegate()).newMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return Level.asAggregation(delegate()).newInsertMerger();
    }

    @Override
    public T eval(Scope parent, Object current) {
        return Level.asScalar(delegate()).eval(parent, current);
    }

    @Override
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        return Level.asAggregation(delegate()).eval(parent, tree, bounds);
    }

    @Override
    public String toString() {
        // Prints as the delegate, so the wrapper does not show in printed expressions.
        return delegate().toString();
    }
}
