package net.elsaza.pipes.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.elsaza.pipes.Row;
import net.elsaza.pipes.types.MapType;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

/**
 * Prints values as source text the parser reads back: 10, 2.5, "a\"b", null, true, rows and
 * collections as (a, b), (a,) or (), named row fields as (1 as x), maps as newmap(k, v). Other
 * iterables and objects print their own toString, which for the project's lazy sequences is the
 * call that builds them, such as range(0, 10, 1).
 */
public abstract class LiteralRepresentation {

    public static String toString(Type<?> type, Object value) {
        StringBuilder builder = new StringBuilder();
        append(builder, type, value);
        return builder.toString();
    }

    private static void append(StringBuilder builder, Type<?> type, Object value) {
        if (value == null || value instanceof Boolean)
            builder.append(value);
        else if (value instanceof Number)
            builder.append(formatNumber(((Number) value).doubleValue()));
        else if (value instanceof CharSequence || value instanceof Character)
            appendString(builder, value.toString());
        else if (value instanceof Row || value instanceof Collection)
            appendRow(builder, type, (Iterable<?>) value);
        else if (value instanceof Map)
            appendMap(builder, type, (Map<?, ?>) value);
        else
            builder.append(value);
    }

    /**
     * Integral values within the exact range of a double print without a fraction; the rest use
     * Double.toString.
     */
    private static String formatNumber(double value) {
        if (value == Math.rint(value) && Math.abs(value) <= (1L << 53))
            return Long.toString((long) value);
        return Double.toString(value);
    }

    private static void appendString(StringBuilder builder, String value) {
        builder.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\n': builder.append("\\n"); break;
                case '\t': builder.append("\\t"); break;
                case '\r': builder.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x7f)
                        builder.append(String.format((Locale) null, "\\u%04x", (int) c));
                    else
                        builder.append(c);
            }
        }
        builder.append('"');
    }

    /**
     * Fields are named only when the row type declares one field per value.
     */
    private static void appendRow(StringBuilder builder, Type<?> type, Iterable<?> values) {
        RowFields fields = type != null && values instanceof Row ? RowType.getFields(type) : null;
        if (fields != null && fields.size() != ((Row) values).size()) fields = null;
        SeqType seq = type != null ? Type.extract(type, SeqType.class) : null;
        builder.append('(');
        int i = 0;
        for (Object value : values) {
            if (i > 0) builder.append(", ");
            append(builder, fields != null ? fields.type(i) : seq != null ? seq.type() : null, value);
            if (fields != null && fields.name(i) != null)
                builder.append(" as ").append(Escapes.formatIdentifier(fields.name(i)));
            i++;
        }
        builder.append(i == 1 ? ",)" : ")");
    }

    private static void appendMap(StringBuilder builder, Type<?> type, Map<?, ?> map) {
        MapType mapType = type != null ? Type.extract(type, MapType.class) : null;
        builder.append("newmap(");
        for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<?, ?> entry = it.next();
            append(builder, mapType != null ? mapType.keyType() : null, entry.getKey());
            builder.append(", ");
            append(builder, mapType != null ? mapType.valueType() : null, entry.getValue());
            if (it.hasNext()) builder.append(", ");
        }
        builder.append(')');
    }
}
