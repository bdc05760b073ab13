/*
 * A fixed-size list of rows that cannot be modified; the varargs constructor keeps the array it is
 * given, and the List constructor copies into a new one.
 */
package net.elsaza.pipes;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

public class ArrayRowList extends AbstractList<Row> implements RowList, RandomAccess {
    private static final long serialVersionUID = 1L;

    private final Row[] rows;

    public ArrayRowList(Row... rows) {
        this.rows = rows;
    }

    public ArrayRowList(List<? extends Row> rows) {
        this(rows.toArray(new Row[0]));
    }

    @Override
    public int size() {
        return rows.length;
    }

    @Override
    public Row get(int index) {
        return rows[index];
    }
}
