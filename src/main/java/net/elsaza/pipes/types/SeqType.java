/*
 * Describes sequences by element type, with OBJECT when the element type is not known. RowType
 * reuses this class through the package-private constructor with its own name and Java class.
 */
package net.elsaza.pipes.types;

import java.util.Objects;

/**
 * A sequence (Iterable) whose elements have the given type. Rows are seqs too (RowType).
 */
public class SeqType<T> extends Type<T> {
    private static final long serialVersionUID = 1L;
    private final Type<?> type;

    public SeqType(Type<?> type) {
        this("seq", Iterable.class, type);
    }

    SeqType(String name, Class<?> javaClass, Type<?> type) {
        super(name, javaClass, OBJECT);
        // A null element type becomes OBJECT.
        this.type = type != null ? type : OBJECT;
    }

    /**
     * The element type.
     */
    public Type<?> type() {
        return type;
    }

    @Override
    public String displayName() {
        // seq(object) prints as the bare "seq".
        return OBJECT.equals(type) ? name() : name() + "(" + type.displayName() + ")";
    }

    @Override
    public boolean isAssignableTo(Type<?> other) {
        // A row is never a target here, so no plain seq is assignable to a row type.
        return OBJECT.equals(other) || other instanceof SeqType && !(other instanceof RowType)
                && type.isAssignableTo(((SeqType<?>) other).type);
    }

    @Override
    protected Type<?> join(Type<?> other) {
        // A row is also a SeqType here, so joining with a row gives a plain seq of the min element
        // types.
        if (other instanceof SeqType)
            return new SeqType<>(min(type, ((SeqType<?>) other).type()));
        return OBJECT;
    }

    @Override
    public boolean equals(Object o) {
        // The same runtime class is required, so a seq and a row with equal element types are
        // never equal.
        return o != null && o.getClass() == getClass() && type.equals(((SeqType<?>) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name(), type);
    }
}
