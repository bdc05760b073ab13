/*
 * Presents a row as a map from field name to value without copying it; the entries are rebuilt on
 * each iteration.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.IntStream;

import net.elsaza.pipes.Row;
import net.elsaza.pipes.types.RowFields;

/**
 * Read-only map view of a row, keyed by field name in field order. Value i is row.get(i).
 */
public class MapRow extends AbstractMap<String, Object> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final RowFields fields;
    private final Row row;

    public MapRow(RowFields fields, Row row) {
        this.fields = fields;
        this.row = row;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new AbstractSet<Entry<String, Object>>() {
            @Override
            public Iterator<Entry<String, Object>> iterator() {
                // Entry i pairs fields.name(i) with row.get(i); AbstractMap's get and containsKey
                // scan these entries, so a lookup is linear in the field count.
                return IntStream.range(0, fields.size())
                        .<Entry<String, Object>>mapToObj(i -> new SimpleImmutableEntry<>(fields.name(i), row.get(i)))
                        .iterator();
            }

            @Override
            public int size() {
                // The size is the field count, so every field index must be valid for the row.
                return fields.size();
            }
        };
    }
}
