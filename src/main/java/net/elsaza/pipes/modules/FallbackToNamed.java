/*
 * A fallback that takes the next queued argument matching the stored level-and-type token and
 * wraps it as a NamedExpression.
 */
package net.elsaza.pipes.modules;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.model.NamedExpressionImpl;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

public class FallbackToNamed implements Fallback<NamedExpression> {
    private final Level.Token<?, ? extends Expression<?>> expression;

    /**
     * The no-argument and level-only constructors fill in Level.EXPRESSION and Type.OBJECT
     * respectively before building the token.
     */
    public FallbackToNamed() {
        this(Level.EXPRESSION);
    }

    public FallbackToNamed(Level level) {
        this(level, Type.OBJECT);
    }

    public FallbackToNamed(Level level, Type<?> type) {
        this(level.token(type));
    }

    public FallbackToNamed(Level.Token<?, ? extends Expression<?>> expression) {
        this.expression = expression;
    }

    @Override
    public NamedExpression create(ArgQueue queue) throws PipeException {
        // Unlike the constant fallbacks, this one consumes an argument from the queue.
        return new NamedExpressionImpl(queue.next(expression).get());
    }
}
