/*
 * Builds sketches from one or more expressions at a fixed precision, rejecting a log2m outside 6
 * to 16 at construction. Each new state hashes the expression values into a sketch of 2^log2m
 * registers, and that register count also serves as the weight, e.g. 4096 for log2m 12.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.ValidationContext;

public abstract class CreateHLLAggregation<T> extends BaseHLLAggregation<T> {
    private static final long serialVersionUID = 1L;
    private final int log2m;
    private final Scalar[] exprs;

    public CreateHLLAggregation(int log2m, Scalar[] exprs) throws PipeException {
        PipeException.check(log2m >= 6 && log2m <= 16, "Precision (log2m = %s) must be between 6 and 16.", log2m);
        this.log2m = log2m;
        this.exprs = exprs;
    }

    public int log2m() {
        return log2m;
    }

    public Scalar[] exprs() {
        return exprs;
    }

    @Override
    public State newState(int index) {
        // The index is ignored, so every state gets the same precision and expressions.
        return new CreateHLLState(log2m, exprs());
    }

    @Override
    public long ttl() {
        // Starts at 0, so with no expressions the ttl is 0; otherwise the largest expression ttl
        // wins.
        long ttl = 0;
        for (Scalar expr : exprs())
            ttl = Math.max(ttl, expr.ttl());
        return ttl;
    }

    @Override
    public long weight() {
        return 1L << log2m;
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        for (Scalar expr : exprs)
            expr.visit(scope, visitor);
        return visitor.newScope();
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(exprs);
    }

}
