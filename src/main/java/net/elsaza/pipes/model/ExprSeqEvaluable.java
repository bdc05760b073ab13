/*
 * Applies an expression to a sequence in one of two ways. A scalar expression maps lazily over
 * each element through TransformIterable, so the result type is a sequence of the expression's
 * type. An aggregation instead folds the whole sequence into one value of the expression's own
 * type. justMap reports which of the two applies.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SeqEvaluable;
import net.elsaza.pipes.State;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.TransformIterable;

public class ExprSeqEvaluable implements SeqEvaluable {
    private static final long serialVersionUID = 1L;
    private final boolean scalar;
    private final Type<?> type;
    private final Expression<?> expression;

    @SuppressWarnings("unchecked")
    public ExprSeqEvaluable(Aggregation<?> expression) {
        this.expression = expression;
        // The choice between mapping and folding is made once here, and both eval and type follow
        // it.
        this.scalar = Level.SCALAR.accepts(expression);
        type = scalar ? new SeqType(expression.type()) : expression.type();
    }

    @Override
    public Object eval(Scope scope, Iterable seq) {
        // A null sequence gives null in both cases, without evaluating the expression.
        if (seq == null)
            return null;
        if (scalar) {
            Scalar<?> converted = Level.asScalar(this.expression);
            return new TransformIterable<>(scope, seq, converted);
        }

        Aggregation<?> converted = Level.asAggregation(this.expression);
        // A fresh level-0 state is made on every call, so folds of separate sequences share
        // nothing.
        State state = converted.newState(0);
        for (Object row : seq)
            state.yield(scope, row);

        // The flipped tree is evaluated once, with fixed window bounds, to give the single folded
        // value.
        return converted.eval(scope, state.flip(), new WindowBoundsImpl(null, 0, 1, 0, 1, 1));
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return expression.visit(scope, visitor);
    }

    @Override
    public boolean justMap() {
        return scalar;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return expression.toString();
    }
}
