/*
 * const(x) wraps a scalar and reports Level.CONSTANT whatever the operand's own level is.
 * Evaluation, state, mergers, type, ttl, weight, validation and property visits all go to the
 * operand unchanged. Only the declared level differs, so the wrapper changes how callers classify
 * the expression, not how its value is computed.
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
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

@Export("const")
@Help(key = "scalar-const")
public class Const<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;
    private final Scalar<T> operand;

    public Const(ArgQueue queue) throws PipeException {
        // Reads one scalar argument of any type; the raw cast lets the Object-typed scalar stand
        // in for Scalar<T>.
        this((Scalar) queue.scalar(Type.OBJECT).get());
    }

    @SuppressWarnings("unchecked")
    public Const(Scalar<T> operand) throws PipeException {
        this.operand = operand;
    }

    @Override
    public State newState(int level) {
        return Level.asAggregation(operand).newState(level);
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
        // The operand's level is never consulted, so an operand that reads row data is still
        // reported as constant.
        return Level.CONSTANT;
    }

    @Override
    public T eval(Scope scope, Object row) {
        return Level.asScalar(operand).eval(scope, row);
    }

    @Override
    public long ttl() {
        return operand.ttl();
    }

    @Override
    public long weight() {
        return operand.weight();
    }

    public void validate(ValidationContext ctx) throws PipeException {
        ctx.defer(operand);
    }

    @Override
    public String toString() {
        return "const(" + operand + ")";
    }

    @Override
    public T eval(Scope scope, Tree tree, WindowBounds bounds) {
        // There is no wrapper tree here, unlike Cast, so the tree from the operand's own state or
        // merger is passed straight through.
        return Level.asAggregation(operand).eval(scope, tree, bounds);
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return operand.visit(scope, visitor);
    }
}
