/*
 * Resolves a chain of property names into a group that is evaluated step by step, each property
 * applied to the previous step's result. Each name is looked up in a source derived from the type
 * of the property before it, and the last property's type becomes the group's type. Equality and
 * hashing use only the property names in order plus that final type. Evaluation runs the leading
 * properties directly and streams the last one's output into a sink.
 */
package net.elsaza.pipes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.elsaza.pipes.filters.ObjectSink;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.Preconditions;

public class PropertyGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Property> properties;
    private final Type type;
    private final List<String> propertyNames;

    public PropertyGroup(PropertySource src, Type type, String... properties) throws PipeException {
        this(src, type, Arrays.asList(properties));
    }

    public PropertyGroup(PropertySource src, Type type, List<String> properties) throws PipeException {
        this(makeProperties(src, type, properties));
    }

    public PropertyGroup(Property property) {
        this(Arrays.asList(property));
    }

    private PropertyGroup(List<Property> properties) {
        // An empty list is rejected because the type, firstProperty and evalRaw all index into it.
        Preconditions.checkArgument(properties.size() > 0, "must have some property");
        this.properties = properties;
        this.type = properties.get(properties.size() - 1).type();
        propertyNames = new ArrayList<>();
        for (Property property : properties) {
            propertyNames.add(property.name());
        }
    }

    private static List<Property> makeProperties(PropertySource src, Type type, List<String> properties) throws PipeException {
        List<Property> list = new ArrayList<>();
        for (int i = 0; i < properties.size(); i++) {
            String propertyName = properties.get(i);
            Property property = src.property(propertyName);
            // Every property except the last is hinted as Type.OBJECT; the last keeps its own
            // STRING or NUMBER type when no type was requested, and otherwise takes the requested
            // type.
            if (i < properties.size() - 1) {
                property = property.hint(Type.OBJECT);
            } else if (type == null && (Type.STRING.equals(property.type())
                    || Type.NUMBER.equals(property.type()))) {
                // let it be
            } else {
                property = property.hint(type);
            }
            list.add(property);
            // The next name is resolved against a source built from this property's type, so for
            // names a, b, the name b is looked up using a's type.
            src = src.newSource(new Metadata(property.type()));
        }
        return list;
    }

    public Type type() {
        return type;
    }

    public List<String> propertyNames() {
        return Collections.unmodifiableList(propertyNames);
    }

    public String firstProperty() {
        return properties.get(0).name();
    }

    public boolean isProperty(String name) {
        // True only for a single-property group whose name matches.
        return properties.size() == 1 && Objects.equals(firstProperty(), name);
    }

    @Override
    public String toString() {
        return type().makeString(displayName());
    }

    public String displayName() {
        List<String> parts = new ArrayList<>();
        for (Property property : properties) {
            parts.add(Escapes.formatIdentifier(property.name()));
        }
        return Iterables.join("->", parts);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        PropertyGroup that = (PropertyGroup) other;
        Iterator<Property> leftIt = properties.iterator();
        Iterator<Property> rightIt = that.properties.iterator();
        // Names are compared pairwise; the check after the loop rejects chains of different
        // length.
        while (leftIt.hasNext() && rightIt.hasNext())
            if (!Objects.equals(leftIt.next().name(), rightIt.next().name()))
                return false;
        return leftIt.hasNext() == rightIt.hasNext()
                && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Folds the names in order with multiplier 31 over the type hash, matching what equals
        // compares.
        int hash = type.hashCode();
        for (Property property : properties) {
            hash *= 31;
            hash += Objects.hashCode(property.name());
        }
        return hash;
    }

    public void evalRaw(Scope scope, Object current, ObjectSink sink) {
        for (int i = 0; i < properties.size() - 1; i++) {
            Property property = properties.get(i);
            Object next = property.eval(scope, current);
            // The scope gains the object this step was evaluated on before current advances; for
            // a->b->c, a runs on the input, b on a's result, then c writes to the sink.
            scope = new Scope(scope, current);
            current = next;
        }
        properties.get(properties.size() - 1).evalRaw(scope, current, sink);
    }
}
