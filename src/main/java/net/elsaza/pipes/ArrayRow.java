/*
 * Reads values by index from a plain array; concat builds a joined row, and equals and hashCode go
 * through Arrays so rows compare element by element.
 */
package net.elsaza.pipes;

import java.util.Arrays;
import java.util.Iterator;

import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * A row backed by an array, which it takes as given. Rows are equal when their values are.
 */
public class ArrayRow implements Row {
    private static final long serialVersionUID = 1L;

    protected final Object[] values;

    public ArrayRow(Object... values) {
        this.values = values;
    }

    /**
     * The values of all rows, in order.
     */
    public static ArrayRow concat(Row... rows) {
        // Two passes: sum the sizes first so the array is allocated once, e.g. rows of 2 and 3
        // values give an array of 5, then copy in row order.
        int size = 0;
        for (Row row : rows)
            size += row.size();
        Object[] values = new Object[size];
        int i = 0;
        for (Row row : rows)
            for (Object value : row)
                values[i++] = value;
        return new ArrayRow(values);
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Iterator<Object> iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public boolean equals(Object o) {
        // Only another ArrayRow can be equal, even when some other Row holds the same values.
        return o instanceof ArrayRow && Arrays.equals(values, ((ArrayRow) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return LiteralRepresentation.toString(null, this);
    }
}
