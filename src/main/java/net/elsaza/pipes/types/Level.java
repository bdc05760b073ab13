package net.elsaza.pipes.types;

import java.io.Serializable;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Scalar;

/**
 * How much an expression needs to be evaluated, from the most restricted to the most general:
 * a constant needs nothing, an unbound scalar needs no data of its own scope, a scalar needs one
 * item, an aggregation a window of items. A level accepts expressions of its own level and of the
 * levels before it.
 */
public enum Level {
    CONSTANT(Scalar.class),
    UNBOUND(Scalar.class),
    SCALAR(Scalar.class),
    AGGREGATION(Aggregation.class),
    EXPRESSION(Expression.class);

    private final Class<?> javaClass;

    Level(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public boolean accepts(Expression<?> expr) {
        return expr.level().isAssignableTo(this);
    }

    public boolean isAssignableTo(Level other) {
        return ordinal() <= other.ordinal();
    }

    /**
     * The level of an expression read from enclosing scopes: a scalar there does not read the
     * current item, so it is unbound here.
     */
    public Level increaseClosure(int levels) {
        return levels > 0 && this == SCALAR ? UNBOUND : this;
    }

    public <T, Q extends Expression<T>> Token<T, Q> token(Type<T> type) {
        return new Token<>(this, type);
    }

    /**
     * The more general of the two levels.
     */
    public static Level min(Level a, Level b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    /**
     * The most general level of the expressions; CONSTANT when there are none.
     */
    public static Level min(Expression<?>... exprs) {
        Level level = CONSTANT;
        for (Expression<?> expr : exprs)
            level = min(level, expr.level());
        return level;
    }

    public static <T> Scalar<T> asScalar(Expression<T> expr) {
        return (Scalar<T>) expr;
    }

    public static <T> Aggregation<T> asAggregation(Expression<T> expr) {
        return (Aggregation<T>) expr;
    }

    /**
     * A request for an argument of a level and type; Q is the Java interface of that level.
     */
    public static class Token<T, Q extends Expression<T>> implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Level level;
        private final Type<T> type;

        private Token(Level level, Type<T> type) {
            this.level = level;
            this.type = type;
        }

        @SuppressWarnings("unchecked")
        public Class<Q> javaClass() {
            return (Class<Q>) level.javaClass;
        }

        public boolean acceptsType(Expression<?> expr) {
            return Type.compatible(expr.type(), type);
        }

        public boolean acceptsLevel(Expression<?> expr) {
            return level.accepts(expr);
        }

        public Type<T> type() {
            return type;
        }

        public Level level() {
            return level;
        }
    }
}
