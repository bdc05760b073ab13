/*
 * Keep wraps an expression and passes evaluation, state, mergers, type, level, weight and property
 * visiting straight to it, changing only the ttl it reports. The public constructor reads the
 * operand and an optional numeric constant, which the private constructor stores as a long. ttl()
 * then turns that stored value into the reported one.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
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
import net.elsaza.pipes.modules.FallbackToConstant;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

@Export("keep")
@Help(key="scalar-keep")
public class Keep<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;

    private final Expression<T> operand;
    private final long ttl;

    public Keep(ArgQueue args) throws PipeException {
        // The cast lets the OBJECT type stand in as Type<T>. The second argument must be a
        // constant number. When it is omitted, the fallback -1.0 yields a ttl() of Long.MAX_VALUE,
        // e.g. keep(x) stores -1.
        this(args.expression((Type<T>) (Type) Type.OBJECT).get(),
                args.constantValue(Type.NUMBER).getOptional(new FallbackToConstant(-1.0)));
    }

    private Keep(Expression<T> operand, Double ttl) throws PipeException {
        this.operand = operand;
        // Fractional TTLs are truncated, e.g. 2.7 becomes 2.
        this.ttl = ttl.longValue();
    }

    @Override
    public State newState(int flips) {
        // Keep adds nothing to evaluation: states, mergers and both eval overloads use the
        // operand's aggregation or scalar view directly.
        return Level.asAggregation(operand).newState(flips);
    }

    @Override
    public FullMerger newMerger() {
        return Level.asAggregation(operand).newMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return Level.asAggregation(operand).newInsertMerger();
    }

    @Override
    public Type<T> type() {
        return operand.type();
    }

    @Override
    public Level level() {
        return operand.level();
    }

    @Override
    public T eval(Scope parent, Object obj) {
        return Level.asScalar(operand).eval(parent, obj);
    }

    @Override
    public long ttl() {
        // A negative ttl maps to Long.MAX_VALUE, which GroupingState treats as never expiring.
        return ttl >= 0 ? ttl : Long.MAX_VALUE;
    }

    @Override
    public long weight() {
        return operand.weight();
    }

    /**
     * The operand is handed to the context for deferred validation, not checked here.
     */
    public void validate(ValidationContext context) throws PipeException {
        context.defer(operand);
    }

    @Override
    public String toString() {
        // The default -1 is not printed, so keep(x) round-trips as written.
        return "keep(" + operand + (ttl >= 0 ? ", " + ttl : "") + ")";
    }

    @Override
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        return Level.asAggregation(operand).eval(parent, tree, bounds);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        // Visiting goes to the operand with the same scope and visitor, unlike ttl, which Keep
        // overrides.
        return operand.visit(parent, visitor);
    }
}
