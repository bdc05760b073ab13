package net.elsaza.pipes;

import java.util.Arrays;

/**
 * Checks that expressions fit where they are used. Each expression validates itself through
 * defer; window tells whether trees are popped out again, as in a sliding window.
 */
public class ValidationContext {
    private final boolean window;
    private final Expression<?> subject;

    public ValidationContext(boolean window) {
        this(window, null);
    }

    private ValidationContext(boolean window, Expression<?> subject) {
        this.window = window;
        this.subject = subject;
    }

    /**
     * Validates each expression in this context.
     */
    public ValidationContext defer(Expression<?>... exprs) throws PipeException {
        return defer(Arrays.asList(exprs));
    }

    public ValidationContext defer(Iterable<? extends Expression<?>> exprs) throws PipeException {
        for (Expression<?> expr : exprs)
            expr.validate(this);
        return this;
    }

    /**
     * The same context, with the checks that follow reported against expr.
     */
    public ValidationContext validateAs(Expression<?> expr) {
        return new ValidationContext(window, expr);
    }

    public ValidationContext ensureNoWindow() throws PipeException {
        PipeException.check(!window, "%s cannot be used inside a window.", subject);
        return this;
    }
}
