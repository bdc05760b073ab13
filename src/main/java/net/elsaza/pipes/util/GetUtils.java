package net.elsaza.pipes.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.types.MapType;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

/**
 * Indexing (x[k1, k2, ...]) and length of values: maps by key; rows, lists, arrays and other
 * iterables by a numeric position.
 */
public abstract class GetUtils {

    /**
     * Applies each key in turn to the value reached so far. A null value, a missing key or a
     * position outside the value gives null. Positions are truncated to integers.
     */
    public static Object get(Object obj, Object[] keys) {
        for (Object key : keys) {
            if (obj == null) return null;
            obj = getSingle(obj, key);
        }
        return obj;
    }

    private static Object getSingle(Object obj, Object key) {
        if (obj instanceof Map) return ((Map<?, ?>) obj).get(key);
        if (!(key instanceof Number) || ((Number) key).intValue() < 0) return null;
        int index = ((Number) key).intValue();
        if (obj instanceof Row) return index < ((Row) obj).size() ? ((Row) obj).get(index) : null;
        if (obj instanceof List) return index < ((List<?>) obj).size() ? ((List<?>) obj).get(index) : null;
        if (obj.getClass().isArray()) return index < Array.getLength(obj) ? Array.get(obj, index) : null;
        if (obj instanceof Iterable) {
            Iterator<?> it = ((Iterable<?>) obj).iterator();
            for (int i = 0; it.hasNext(); i++) {
                Object value = it.next();
                if (i == index) return value;
            }
        }
        return null;
    }

    /**
     * Length of a string, collection, map, row, array or iterable; null for anything else.
     */
    public static Double len(Object obj) {
        if (obj instanceof CharSequence) return (double) ((CharSequence) obj).length();
        if (obj instanceof Collection) return (double) ((Collection<?>) obj).size();
        if (obj instanceof Map) return (double) ((Map<?, ?>) obj).size();
        if (obj instanceof Row) return (double) ((Row) obj).size();
        if (obj != null && obj.getClass().isArray()) return (double) Array.getLength(obj);
        if (obj instanceof Iterable) {
            long count = 0;
            for (Object ignored : (Iterable<?>) obj) count++;
            return (double) count;
        }
        return null;
    }

    /**
     * Type of indexing a value of the given type with the keys: a map gives its value type, a
     * row with fields indexed by a constant position gives that field's type, a seq gives its
     * element type. Null when a step cannot be inferred.
     */
    public static Type inferType(Type type, Expression[] keys) throws PipeException {
        for (Expression key : keys) {
            if (type == null) return null;
            type = inferSingle(type, key);
        }
        return type;
    }

    private static Type inferSingle(Type type, Expression<?> key) throws PipeException {
        MapType map = Type.extract(type, MapType.class);
        if (map != null) return map.valueType();
        RowFields fields = RowType.getFields(type);
        if (fields != null && ConstantHelper.isConstant(key)) {
            Object index = ConstantHelper.evaluate(key);
            if (index instanceof Number && ((Number) index).intValue() >= 0 && ((Number) index).intValue() < fields.size())
                return fields.type(((Number) index).intValue());
        }
        SeqType seq = Type.extract(type, SeqType.class);
        return seq != null ? seq.type() : null;
    }
}
