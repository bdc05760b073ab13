package net.elsaza.pipes;

/**
 * A sink that reads no property: its value is new, unrelated to the current object.
 */
public interface ConstantPropertySink extends PropertySink {
    @Override
    default PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return visitor.newScope();
    }
}
