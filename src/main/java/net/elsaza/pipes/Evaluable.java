package net.elsaza.pipes;

import java.io.Serializable;

/**
 * Computes a value from the current object.
 */
public interface Evaluable<T> extends Serializable {
    T eval(Scope parent, Object current);

    /**
     * Reports the properties read to the visitor and returns the visitor for the value produced.
     * An evaluable that does not say what it reads reports itself as unknown.
     */
    default PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return visitor.unknown(this);
    }
}
