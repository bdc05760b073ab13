/*
 * Wraps another PropertyVisitor and forwards every call to it unchanged, with one exception. A
 * property whose name matches one of the given fields is not passed on, and the wrapped visitor's
 * newScope() result is returned instead. The names are collected into a set once, at construction,
 * so duplicates count once and later changes to the fields iterable are not seen.
 */
package net.elsaza.pipes.util;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.elsaza.pipes.Property;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.types.FieldInfo;

public class SetPipePropertyVisitor implements PropertyVisitor {

    private final PropertyVisitor visitor;
    private final Set<String> names;

    public SetPipePropertyVisitor(PropertyVisitor visitor, Iterable<FieldInfo> fields) {
        this.visitor = visitor;
        this.names = StreamSupport.stream(fields.spliterator(), false).map(FieldInfo::name).collect(Collectors.toSet());
    }

    @Override
    public PropertyVisitor property(Property<?> property) {
        if (names.contains(property.name()))
            return newScope();
        return visitor.property(property);
    }

    @Override
    public PropertyVisitor anyProperty() {
        return visitor.anyProperty();
    }

    @Override
    public PropertyVisitor unknown(Object obj) {
        return visitor.unknown(obj);
    }

    @Override
    public PropertyVisitor newScope() {
        return visitor.newScope();
    }

    @Override
    public PropertyVisitor newChildScope() {
        return visitor.newChildScope();
    }
}
