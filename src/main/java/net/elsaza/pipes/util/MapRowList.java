package net.elsaza.pipes.util;

import java.util.AbstractList;
import java.util.Map;

import net.elsaza.pipes.RowList;
import net.elsaza.pipes.types.RowFields;

/**
 * Read-only list view of a row list, each row seen as a MapRow with the same fields.
 */
public class MapRowList extends AbstractList<Map<String, Object>> {
    private final RowFields fields;
    private final RowList rows;

    public MapRowList(RowFields fields, RowList rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public Map<String, Object> get(int index) {
        return new MapRow(fields, rows.get(index));
    }

    @Override
    public int size() {
        return rows.size();
    }
}
