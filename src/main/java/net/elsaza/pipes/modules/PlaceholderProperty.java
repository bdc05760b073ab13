/*
 * Represents the `_` property, the current object itself, optionally followed by index arguments.
 * Indexing returns a new instance with the extra scalars appended and a type inferred from them,
 * while hint() swaps only the type. eval walks the indexes and casts the result to the stored
 * type.
 */
package net.elsaza.pipes.modules;

import java.util.Arrays;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.filters.ObjectSink;
import com.google.common.collect.ObjectArrays;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.GetUtils;

public class PlaceholderProperty implements Property {
    private static final long serialVersionUID = 1L;
    private final Type type;
    private final Scalar[] args;

    public PlaceholderProperty(Type type, Scalar... args) {
        // A null type becomes Type.OBJECT, so the field is never null.
        this.type = type != null ? type : Type.OBJECT;
        this.args = args;
    }

    @Override
    public String name() {
        return "_";
    }

    @Override
    public Iterable<Scalar> args() {
        return Arrays.asList(args);
    }

    @Override
    public PlaceholderProperty indexed(Scalar... scalars) throws PipeException {
        return new PlaceholderProperty(GetUtils.inferType(type, scalars), ObjectArrays.concat(args, scalars, Scalar.class));
    }

    @Override
    public void evalRaw(Scope scope, Object obj, ObjectSink sink) {
        sink.onSingle(obj);
    }

    @Override
    public boolean sameProperty(Property property) {
        // Matching compares only the types, not the index arguments.
        return property instanceof PlaceholderProperty && type.equals(((PlaceholderProperty) property).type);
    }

    @Override
    public PlaceholderProperty hint(Type type) throws PipeException {
        return new PlaceholderProperty(type, args);
    }

    @Override
    public boolean requiresObjectFix() {
        return false;
    }

    @Override
    public Object eval(Scope scope, Object obj) {
        // Each index is evaluated against the current object and looked up in the value reached
        // so far. For _[a][b], b is looked up in the result of a.
        Object value = obj;
        for (Scalar arg : args)
            value = GetUtils.get(value, new Object[]{arg.eval(scope, obj)});
        return type.cast(value);
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        // Index arguments are visited first, and the visitor then reports anyProperty() because
        // the placeholder stands for the whole object rather than a named field.
        for (Scalar arg : args)
            arg.visit(scope, visitor);
        return visitor.anyProperty();
    }

    @Override
    public Type type() {
        return type;
    }
}
