package net.elsaza.pipes;

import net.elsaza.pipes.types.Type;

/**
 * A TypedCacheable of a fixed type that takes no arguments of the call, so it prints as "".
 */
public abstract class TypedConstant<T> implements TypedCacheable<T> {
    private static final long serialVersionUID = 1L;

    private final Type<T> type;

    public TypedConstant(Type<T> type) {
        this.type = type;
    }

    @Override
    public Type<T> type() {
        return type;
    }

    @Override
    public String toString() {
        return "";
    }
}
