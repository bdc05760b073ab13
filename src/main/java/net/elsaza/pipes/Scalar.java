package net.elsaza.pipes;

import net.elsaza.pipes.types.Level;

/**
 * An expression evaluated per object. Aggregated, it keeps the value of its latest event (see
 * AnyExpr), which is what the defaults below do.
 */
public interface Scalar<T> extends Aggregation<T>, Evaluable<T> {
    @Override
    default PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return Evaluable.super.visit(parent, visitor);
    }

    @Override
    default Level level() {
        return Level.SCALAR;
    }

    @Override
    default long ttl() {
        return 1L;
    }

    @Override
    default long weight() {
        return 8L;
    }

    @Override
    default void validate(ValidationContext context) throws PipeException {
    }

    @Override
    default State newState(int flips) {
        return new AnyExpr.AnyState(this);
    }

    @Override
    default FullMerger newMerger() {
        return new AnyExpr.AnyMerger();
    }

    @Override
    default InsertMerger newInsertMerger() {
        return new AnyExpr.AnyMerger();
    }

    @Override
    @SuppressWarnings("unchecked")
    default T eval(Scope parent, Tree tree, WindowBounds bounds) {
        return (T) AnyExpr.evalTree((AnyExpr.AnyTree) tree);
    }
}
