/*
 * Evaluates to the object it is given, cast to T, reports the type supplied at construction and
 * prints as "_".
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.Type;

/**
 * The object it is evaluated on, as is, typed as given.
 */
public class RawValue<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;
    private final Type<T> type;

    public RawValue(Type<T> type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T eval(Scope scope, Object obj) {
        // Unchecked cast: a value that does not match the type is not caught here.
        return (T) obj;
    }

    @Override
    public Type<T> type() {
        return type;
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        // Reads the whole object, so the visitor is told any property may be used.
        return visitor.anyProperty();
    }

    @Override
    public String toString() {
        return "_";
    }
}
