/*
 * Holds the ordered fields of one row clause as a read-only list. AbstractList supplies the list
 * operations; set and add are not overridden, so writes throw UnsupportedOperationException.
 */
package net.elsaza.pipes.types;

import java.io.Serializable;
import java.util.AbstractList;

import net.elsaza.pipes.util.Iterables;

/**
 * The fields of one clause of a row (timestamp, group or select), in order. Immutable.
 */
public class ClauseInfo extends AbstractList<FieldInfo> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FieldInfo[] fields;

    public ClauseInfo(FieldInfo... fields) {
        // Cloning keeps later changes to the caller's array out of this clause.
        this.fields = fields.clone();
    }

    public ClauseInfo(Iterable<? extends FieldInfo> fields) {
        this.fields = Iterables.toArray(fields, FieldInfo.class);
    }

    @Override
    public FieldInfo get(int index) {
        return fields[index];
    }

    @Override
    public int size() {
        return fields.length;
    }

    @Override
    public String toString() {
        return Iterables.join(", ", fields);
    }
}
