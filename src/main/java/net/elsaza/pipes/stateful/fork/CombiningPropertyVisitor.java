/*
 * Fans each visitor call out to several property visitors at once. The visitors they return are
 * wrapped in a new combined visitor, so a walk keeps all of them in step.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import net.elsaza.pipes.Property;
import net.elsaza.pipes.PropertyVisitor;

public class CombiningPropertyVisitor implements PropertyVisitor {
    private final PropertyVisitor[] visitors;

    public CombiningPropertyVisitor(PropertyVisitor... visitors) {
        this.visitors = visitors;
    }

    @Override
    public PropertyVisitor property(Property<?> property) {
        return apply(v -> v.property(property));
    }

    @Override
    public PropertyVisitor anyProperty() {
        return apply(PropertyVisitor::anyProperty);
    }

    @Override
    public PropertyVisitor unknown(Object obj) {
        return apply(v -> v.unknown(obj));
    }

    @Override
    public PropertyVisitor newScope() {
        return apply(PropertyVisitor::newScope);
    }

    @Override
    public PropertyVisitor newChildScope() {
        return apply(PropertyVisitor::newChildScope);
    }

    /**
     * Builds a fresh combined visitor from each delegate's result, in the same order as the
     * delegates. This instance and its array are left as they were.
     */
    private CombiningPropertyVisitor apply(UnaryOperator<PropertyVisitor> function) {
        return new CombiningPropertyVisitor(Arrays.stream(visitors).map(function).toArray(PropertyVisitor[]::new));
    }
}
