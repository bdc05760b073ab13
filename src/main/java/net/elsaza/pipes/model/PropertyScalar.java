/*
 * Builds a property read from a queue that holds an optional target, an optional name, a hasArgs
 * flag and then the index arguments, in that order. It resolves the Property at construction. With
 * a target, the property comes from a source built from the target's type metadata; otherwise it
 * comes from the context, by name or as the current property. eval and visit run the target first
 * and feed its result or visitor to the property. hint returns a new scalar with a hinted
 * property.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Hintable;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;
import net.elsaza.pipes.util.Iterables;

/**
 * A property read as an expression: <code>.property(target, "name", hasArgs, args...)</code>, which
 * the compiler makes of <code>name</code>, <code>_</code>, <code>t->name</code> and
 * <code>name[args]</code>. Without a target the property comes from the current source; with one,
 * from a source for the target's type, read on the target's value.
 */
@Export(".property")
@Help(omit = true)
@SuppressWarnings({"rawtypes", "unchecked"})
public class PropertyScalar implements Scalar, Hintable {
    private static final long serialVersionUID = 1L;
    private final Scalar target;
    private final Property property;

    public PropertyScalar(ArgQueue args) throws PipeException {
        this.target = args.scalar(Type.OBJECT).getOptional();
        String name = args.constantValue(Type.STRING).getOptional();
        boolean hasArgs = args.constantValue(Type.BOOLEAN).get();
        Scalar[] indexes = args.scalar(Type.OBJECT).array(Scalar.class);
        // A target needs a name for the property lookup. Without a target, a missing name selects
        // the current object's property.
        Property property = target != null ? args.context().newSource(new Metadata(target.type())).property(name)
                : name != null ? args.context().property(name) : args.context().property();
        // indexed is applied only when hasArgs is true, even if no indexes follow; otherwise the
        // plain property is kept.
        this.property = hasArgs ? property.indexed(indexes) : property;
    }

    private PropertyScalar(Scalar target, Property property) {
        this.target = target;
        this.property = property;
    }

    @Override
    public Object eval(Scope parent, Object current) {
        // The property reads the target's value when there is a target, and the current object
        // otherwise.
        return property.eval(parent, target != null ? target.eval(parent, current) : current);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        // The target's visitor is threaded into the property, so the visit path follows target
        // then property.
        return property.visit(parent, target != null ? target.visit(parent, visitor) : visitor);
    }

    @Override
    public Type type() {
        return property.type();
    }

    @Override
    public PropertyScalar hint(Type type) throws PipeException {
        // Keeps the same target and leaves this scalar unchanged.
        return new PropertyScalar(target, property.hint(type));
    }

    @Override
    public String toString() {
        // "_" prints as it is, and every other name goes through formatIdentifier.
        String name = "_".equals(property.name()) ? "_" : Escapes.formatIdentifier(property.name());
        if (!Iterables.isEmpty(property.args()))
            name += "[" + Iterables.join(", ", property.args()) + "]";
        return target != null ? target + "->" + name : name;
    }
}
