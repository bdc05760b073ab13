/*
 * Pairs a field name with its type for a row clause. A null type becomes Type.OBJECT, so type()
 * never returns null; equality and hashing use both name and type.
 */
package net.elsaza.pipes.types;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named, typed field of a row.
 */
public class FieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Type<?> type;

    public FieldInfo(String name, Type<?> type) {
        this.name = name;
        this.type = type != null ? type : Type.OBJECT;
    }

    public String name() {
        return name;
    }

    public Type<?> type() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // The name may be null and is compared with Objects.equals; type needs no null check
        // because the constructor replaces null.
        return o instanceof FieldInfo && Objects.equals(name, ((FieldInfo) o).name) && type.equals(((FieldInfo) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name + ": " + type;
    }
}
