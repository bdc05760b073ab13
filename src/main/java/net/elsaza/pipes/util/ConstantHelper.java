package net.elsaza.pipes.util;

import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Level;

/**
 * Compile-time handling of constant expressions. A constant is evaluated with no scope and no
 * row, the same way constant arguments are read from an ArgQueue.
 */
public abstract class ConstantHelper {

    public static boolean isConstant(Object obj) {
        return obj instanceof Expression && Level.CONSTANT.accepts((Expression<?>) obj);
    }

    /**
     * A failure while evaluating becomes a PipeException, so it reads as a compile error.
     */
    public static Object evaluate(Expression<?> expr) throws PipeException {
        try {
            return Level.asScalar(expr).eval(null, null);
        } catch (RuntimeException e) {
            throw PipeException.handle(e);
        }
    }

    /**
     * Replaces a constant expression by a literal of its value and type. Literals stay as they are,
     * and so do named expressions, whose name a literal would lose.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Expression<?> simplify(Expression<?> expr) throws PipeException {
        if (expr instanceof Literal || expr instanceof NamedExpression) return expr;
        return new Literal(expr.type(), evaluate(expr));
    }
}
