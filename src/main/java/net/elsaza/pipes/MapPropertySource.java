package net.elsaza.pipes;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ObjectArrays;

import net.elsaza.pipes.filters.ObjectSink;
import net.elsaza.pipes.modules.PlaceholderProperty;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.GetUtils;

/**
 * The default source: raw events are java.util.Map objects, and a property is the map's entry of
 * that name. When the metadata gives row fields, events are rows and a property is the slot of the
 * field of that name. A chain a->b reads b in a source made by newSource for the type of a.
 */
public class MapPropertySource implements PropertySource {
    private static final long serialVersionUID = 1L;
    private static final String TIMESTAMP = "timestamp";
    private final Metadata metadata;

    public MapPropertySource() {
        this(Metadata.RAW);
    }

    public MapPropertySource(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    /** None: a filter term needs a field. */
    @Override
    public List<PropertyGroup> defaultProperties() {
        return Collections.emptyList();
    }

    @Override
    public Property property() {
        return new PlaceholderProperty(metadata.type());
    }

    /** A row source fails on a name that is not one of its fields. */
    @Override
    public Property property(String name) throws PipeException {
        RowFields fields = metadata.getRowFields();
        if (fields == null) return new MapProperty(name, -1, Type.OBJECT, new Scalar[0]);
        for (int i = 0; i < fields.size(); i++)
            if (name.equals(fields.name(i)))
                return new MapProperty(name, i, fields.type(i), new Scalar[0]);
        throw new PipeException("Unknown field '%s', expected one of: %s", name, fields);
    }

    /**
     * The "timestamp" entry of a map; the timestamp slot of a row, or null for a row without one.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Property<Double> timestamp() {
        RowFields fields = metadata.getRowFields();
        int index = fields != null && fields.timestamp().size() > 0 ? 0 : -1;
        return new MapProperty(TIMESTAMP, index, Type.NUMBER, new Scalar[0]);
    }

    @Override
    public PropertySource newSource(Metadata metadata) {
        return new MapPropertySource(metadata);
    }

    @Override
    public PropertyReplacer makeReplacer() {
        return new Replacer(metadata.getRowFields() != null);
    }

    /**
     * Reads slot index of a row, or the entry name of a map when index is -1; then applies the
     * indexes in args, each evaluated on the event.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class MapProperty implements Property {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final int index;
        private final Type type;
        private final Scalar[] args;

        private MapProperty(String name, int index, Type type, Scalar[] args) {
            this.name = name;
            this.index = index;
            this.type = type;
            this.args = args;
        }

        private Object read(Object obj) {
            if (index < 0) return obj instanceof Map ? ((Map) obj).get(name) : null;
            return obj instanceof Row && index < ((Row) obj).size() ? ((Row) obj).get(index) : null;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Type type() {
            return type;
        }

        @Override
        public Iterable<Scalar> args() {
            return Arrays.asList(args);
        }

        @Override
        public Property indexed(Scalar... scalars) throws PipeException {
            Type inferred = GetUtils.inferType(type, scalars);
            return new MapProperty(name, index, inferred != null ? inferred : Type.OBJECT,
                    ObjectArrays.concat(args, scalars, Scalar.class));
        }

        @Override
        public Property hint(Type type) {
            return new MapProperty(name, index, type != null ? type : Type.OBJECT, args);
        }

        @Override
        public void evalRaw(Scope scope, Object obj, ObjectSink sink) {
            Object value = read(obj);
            if (value != null) sink.onSingle(value);
        }

        @Override
        public boolean sameProperty(Property property) {
            return property instanceof MapProperty && name.equals(property.name()) && type.equals(property.type());
        }

        @Override
        public boolean requiresObjectFix() {
            return false;
        }

        @Override
        public Object eval(Scope scope, Object obj) {
            Object value = read(obj);
            if (args.length > 0) {
                Object[] keys = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                    keys[i] = args[i].eval(scope, obj);
                value = GetUtils.get(value, keys);
            }
            return type.cast(value);
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            for (Scalar arg : args)
                arg.visit(scope, visitor);
            return visitor.property(this);
        }
    }

    /**
     * Rows get the values appended after their own; maps get a copy with the entries set.
     */
    private static class Replacer implements PropertyReplacer {
        private static final long serialVersionUID = 1L;
        private final boolean rows;

        private Replacer(boolean rows) {
            this.rows = rows;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object replaceValues(Object object, RowFields fields, Row row) {
            if (rows) return ArrayRow.concat((Row) object, row);
            Map<String, Object> map = object instanceof Map ? new LinkedHashMap<>((Map<String, Object>) object) : new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++)
                map.put(fields.name(i), row.get(i));
            return map;
        }
    }
}
