/*
 * Holds one constant of the query with its type; the factory methods build nodes without a
 * location, and newAuto picks the type from the value's Java class. Equality and hash use the type
 * and the value only, so the same constant written in two places gives equal nodes.
 */
package net.elsaza.pipes.ast;

import java.util.Objects;

import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * A constant written in the query: a number (always a Double), a string, a boolean or null.
 */
public class LiteralNode implements AstNode {
    private static final long serialVersionUID = 1L;
    private final SourceLocation location;
    private final Type<?> type;
    private final Object value;

    public LiteralNode(SourceLocation location, Type<?> type, Object value) {
        this.location = location;
        this.type = type;
        this.value = value;
    }

    public static LiteralNode newString(String value) {
        return new LiteralNode(null, Type.STRING, value);
    }

    public static LiteralNode newBoolean(boolean value) {
        return new LiteralNode(null, Type.BOOLEAN, value);
    }

    /**
     * The type is taken from the value: numbers become Doubles, anything unknown is an object.
     */
    public static LiteralNode newAuto(Object value) {
        if (value instanceof Number)
            return new LiteralNode(null, Type.NUMBER, ((Number) value).doubleValue());
        if (value instanceof String)
            return newString((String) value);
        if (value instanceof Boolean)
            return newBoolean((Boolean) value);
        // Anything else, null included, is typed as an object.
        return new LiteralNode(null, Type.OBJECT, value);
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }

    public Type<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Printing is left to LiteralRepresentation, which is given the type as well as the value.
        return LiteralRepresentation.toString(type, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LiteralNode that = (LiteralNode) o;
        return Objects.equals(type, that.type) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
