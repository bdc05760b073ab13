package net.elsaza.pipes;

/**
 * Anything that reads properties of the objects it is evaluated on.
 */
public interface PropertySink {
    /**
     * Reports the properties read to the visitor and returns the visitor for the value produced.
     * A sink that does not say what it reads reports itself as unknown.
     */
    default PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return visitor.unknown(this);
    }
}
