package net.elsaza.pipes;

import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * A constant value. It prints as source text that parses back to the same literal.
 */
public class Literal<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;

    private final Type<T> type;
    private final T value;

    @SuppressWarnings("unchecked")
    public Literal(Type<T> type, Object value) {
        this.type = type;
        this.value = (T) value;
    }

    /**
     * A string literal of the value's text; null stays null.
     */
    public static Literal<String> newString(Object value) {
        return new Literal<>(Type.STRING, value != null ? value.toString() : null);
    }

    @Override
    public Type<T> type() {
        return type;
    }

    @Override
    public Level level() {
        return Level.CONSTANT;
    }

    @Override
    public T eval(Scope parent, Object current) {
        return value;
    }

    @Override
    public T eval(Scope parent, Tree tree, WindowBounds bounds) {
        return value;
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return visitor.newScope();
    }

    @Override
    public String toString() {
        return LiteralRepresentation.toString(type, value);
    }
}
