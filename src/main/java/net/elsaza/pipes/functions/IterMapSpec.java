/*
 * Types and evaluates iteration over a value as key/value rows. The constructor takes the input's
 * type from the resolver state under "itermap" and rejects anything but a seq, map or object. It
 * then reads optional constant key and value names, default "key" and "value", and decideType
 * fixes the result type from these. At run time eval turns a row into per-field rows, a seq into
 * index/element rows and a map into entry rows. Each of these is a two-element ArrayRow ordered to
 * match the key and value fields.
 */
package net.elsaza.pipes.functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.MapType;
import net.elsaza.pipes.types.ResolverState;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

public class IterMapSpec implements TypedCacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;
    private final Type type;
    private final String keyName;
    private final String valueName;
    private final SeqType seqType;
    private final MapType mapType;
    private final RowFields fields;

    public IterMapSpec(ArgQueue args, ResolverState state) throws PipeException {
        Type<?> csType = state.get("itermap");
        seqType = Type.extract(csType, SeqType.class);
        mapType = Type.extract(csType, MapType.class);
        // When fields is non-null it takes precedence over the seq and map cases in both
        // decideType and eval.
        fields = RowType.getFields(csType);
        PipeException.check(Type.OBJECT.equals(csType) || seqType != null || mapType != null,
                "The expression type must be a seq, map or an object. It is: %s", csType);

        keyName = args.constantValue(Type.STRING).getOptional();
        valueName = args.constantValue(Type.STRING).getOptional();

        this.type = decideType(keyName, valueName);
    }

    private Type decideType(String keyName, String valueName) {
        // For a row, the result is a row with the same clauses where each field holds a row keyed
        // by a string, its name, with the field's own type as the value.
        if (fields != null)
            return new RowType(new RowFields(makeClause(fields.timestamp(), keyName, valueName),
                    makeClause(fields.group(), keyName, valueName), makeClause(fields.select(), keyName, valueName)));

        if (seqType != null)
            return new SeqType(makeRowType(keyName, Type.NUMBER, valueName, seqType.type()));

        if (mapType != null)
            return new SeqType(makeRowType(keyName, mapType.keyType(), valueName, mapType.valueType()));

        // An untyped object falls back to object key and value types.
        return new SeqType(makeRowType(keyName, Type.OBJECT, valueName, Type.OBJECT));
    }

    private ClauseInfo makeClause(ClauseInfo clause, String keyName, String valueName) {
        List<FieldInfo> clauseList = new ArrayList<FieldInfo>();
        for (FieldInfo info : clause)
            clauseList.add(new FieldInfo(info.name(), makeRowType(keyName, Type.STRING, valueName, info.type())));
        return new ClauseInfo(clauseList);
    }

    /**
     * The timestamp clause stays empty, the key goes into the group clause and the value into the
     * select clause; e.g. names null and "v" give a group field key and a select field v.
     */
    private RowType makeRowType(String keyName, Type keyType, String valueName, Type valueType) {
        return new RowType(new RowFields(new ClauseInfo(),
                new ClauseInfo(new FieldInfo(keyName != null ? keyName : "key", keyType)),
                new ClauseInfo(new FieldInfo(valueName != null ? valueName : "value", valueType))));
    }

    @Override
    public Type type() {
        return type;
    }

    public Iterable eval(Object obj) {
        // The row branch reads values by field position: fields a and b holding 1 and 2 yield rows
        // (a, 1) and (b, 2).
        if (fields != null && obj instanceof Row) {
            Row row = (Row) obj;
            int size = fields.size();
            Row[] answer = new Row[size];
            for (int i = 0; i < size; i++)
                answer[i] = new ArrayRow(fields.name(i), row.get(i));
            return new ArrayRow((Object[]) answer);
        } else if (obj instanceof Iterable)
            return new IterableIterable((Iterable) obj);
        else if (obj instanceof Map)
            return new MapIterable((Map) obj);
        // Any other value, including null, yields null.
        return null;
    }

    @Override
    public String toString() {
        // Empty when no key name was given; the value name shows only next to a key name.
        return keyName != null
                ? Literal.newString(keyName) + (valueName != null ? ", " + Literal.newString(valueName) : "")
                : "";
    }

    /**
     * Entries are read from the map's own entry set each time iterator is called, so row order
     * follows the map's iteration order.
     */
    private static class MapIterable implements Iterable, Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<?, ?> obj;

        public MapIterable(Map<?, ?> obj) {
            this.obj = obj;
        }

        @Override
        public Iterator iterator() {
            return new MapIterator();
        }

        private class MapIterator implements Iterator, Serializable {
            private static final long serialVersionUID = 1L;
            private final Iterator<? extends Map.Entry<?, ?>> it;

            public MapIterator() {
                this.it = obj.entrySet().iterator();
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object next() {
                Map.Entry<?, ?> entry = it.next();
                // Key first, value second, matching the group then select fields built in
                // makeRowType.
                return new ArrayRow(entry.getKey(), entry.getValue());
            }
        }
    }

    private static class IterableIterable implements Iterable, Serializable {
        private static final long serialVersionUID = 1L;
        private final Iterable iterable;

        public IterableIterable(Iterable iterable) {
            this.iterable = iterable;
        }

        @Override
        public Iterator iterator() {
            return new IterableIterator();
        }

        private class IterableIterator implements Iterator, Serializable {
            private static final long serialVersionUID = 1L;
            private final Iterator<?> it;
            /**
             * The index is kept as a double to match the NUMBER key type; each iterator starts
             * again at 0.
             */
            private double current = 0;

            public IterableIterator() {
                this.it = iterable.iterator();
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object next() {
                // Post-increment gives the first element index 0.0, the next 1.0, and so on.
                return new ArrayRow(current++, it.next());
            }
        }
    }
}
