package net.elsaza.pipes.ast;

import java.util.Objects;

/**
 * A node that holds a value already compiled; the compiler returns it as it is.
 */
public class RawNode implements AstNode {
    private static final long serialVersionUID = 1L;
    private final Object value;

    public RawNode(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public SourceLocation getLocation() {
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawNode && Objects.equals(value, ((RawNode) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
