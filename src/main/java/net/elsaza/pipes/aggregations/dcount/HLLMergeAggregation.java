/*
 * Combines sketches that arrive as strings from a single expression and outputs the merged sketch
 * as a compressed string. Each state is a MergeHLLState over the expression. The base class merger
 * unions the partial trees, and eval encodes the result with toCompressedString, the form that
 * fromCompressedString reads back.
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

@Export("hll.merge")
@Help(key = "aggregation-hll-merge")
public class HLLMergeAggregation extends BaseHLLAggregation<String> {
    private static final long serialVersionUID = 1L;
    /**
     * The same scalar is handed to every state that newState creates, and visit and validate pass
     * it on as well.
     */
    private final Scalar<String> expr;

    public HLLMergeAggregation(ArgQueue args) throws PipeException {
        // Exactly one string scalar is taken, and unlike hll there is no precision argument.
        this.expr = args.scalar(Type.STRING).get();
    }

    @Override
    public String toString() {
        return "hll.merge(" + expr + ")";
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
        // 65536, the register count at the largest allowed precision of 16, since input precision
        // is not known ahead of time.
        return 1L << 16;
    }

    @Override
    public String eval(HyperLogLog log) {
        // A null log gives null rather than an encoded empty sketch.
        if (log == null) return null;
        return log.toCompressedString();
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        expr.visit(scope, visitor);
        // Visits the one expression and then returns a new scope, as dcount does.
        return visitor.newScope();
    }

    @Override
    public Type<String> type() {
        return Type.STRING;
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(expr);
    }

}
