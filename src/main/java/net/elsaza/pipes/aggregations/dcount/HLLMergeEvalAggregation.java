/*
 * Combines incoming string sketches the way hll.merge does, but reports the estimated distinct
 * count of the union as a number instead of re-encoding the sketch. States and merging work the
 * same way: newState gives one MergeHLLState over the string expression, and the base class merger
 * unions the partial trees.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.types.Type;

@Export("hll.mergeeval")
@Help(key = "aggregation-hll-mergeeval")
public class HLLMergeEvalAggregation extends BaseHLLAggregation<Double> {
    private static final long serialVersionUID = 1L;
    /**
     * This is the only argument, and it is shared by every state as well as by visit and validate.
     */
    private final Scalar<String> expr;

    public HLLMergeEvalAggregation(ArgQueue args) throws PipeException {
        // Takes one string scalar and no precision value.
        this.expr = args.scalar(Type.STRING).get();
    }

    @Override
    public String toString() {
        return "hll.mergeeval(" + expr + ")";
    }

    @Override
    public State newState(int index) {
        return new MergeHLLState(expr);
    }

    @Override
    public long ttl() {
        return 1;
    }

    @Override
    public long weight() {
        // 65536, the register count at the largest allowed precision of 16.
        return 1L << 16;
    }

    @Override
    public Double eval(HyperLogLog log) {
        // No sketch gives null, unlike hll, which returns 0.
        if (log == null) return null;
        // The count is taken from the unioned registers, so a value that appears in several inputs
        // is counted once rather than once per input.
        return (double) log.cardinality();
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        expr.visit(scope, visitor);
        return visitor.newScope();
    }

    @Override
    public Type<Double> type() {
        return Type.NUMBER;
    }

    public void validate(ValidationContext context) throws PipeException {
        // Hands the expression to the context, as dcount and hll.merge do.
        context.defer(expr);
    }

}
