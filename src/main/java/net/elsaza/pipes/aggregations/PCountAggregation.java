/*
 * Computes the share of events for which a boolean scalar holds. It compiles an avg aggregation
 * through a MacroModule that wraps that scalar and forwards to it as its delegate. Only eval adds
 * behavior, clamping the average into the range 0 to 1.
 */
package net.elsaza.pipes.aggregations;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.ForwardingExpression;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.MacroModule;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Type;

/**
 * <code>pcount(expr)</code>
 * <p>Returns the fraction (0 to 1) of events for which <code>expr</code> returns true.</p>
 */
@Export("pcount")
@Help(key="aggregation-pcount")
public class PCountAggregation extends ForwardingExpression<Double> {
    private static final long serialVersionUID = 1L;

    private final Scalar<Boolean> expr;
    private final Aggregation<Double> impl;

    public PCountAggregation(ArgQueue queue) throws PipeException {
        this.expr = queue.scalar(Type.BOOLEAN).get();
        // The template is compiled with the scalar supplied by the MacroModule, and the result
        // must be a NUMBER aggregation.
        this.impl = queue.compiler().expression()
                .withModule(new MacroModule(this.expr))
                .compileToQueue("avg(@@0#)")
                .aggregation(Type.NUMBER).get();
    }

    @Override
    public Double eval(Scope parent, Tree tree, WindowBounds bounds) {
        // super.eval forwards to the compiled aggregation; the result is then clamped.
        return normalize(super.eval(parent, tree, bounds));
    }

    private Double normalize(Double x) {
        if (x == null) return null;
        // Clamping pulls a drift such as 1.0000000002 back to 1.0 and a negative drift up to 0.0.
        // A null result is returned as null.
        return Math.min(1.0, Math.max(0.0, x));
    }

    public Expression<Double> delegate() {
        return impl;
    }

    @Override
    public String toString() {
        return "pcount(" + expr + ")";
    }
}
