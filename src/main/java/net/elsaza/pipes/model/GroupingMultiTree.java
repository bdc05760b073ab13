/*
 * Holds one aggregated subtree per group key and turns them into output rows. toRowList evaluates
 * the select clause against each group's subtree and builds one row per group, in the map's
 * iteration order.
 */
package net.elsaza.pipes.model;

import java.util.Map;

import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.GroupingTree;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.WindowBounds;

public class GroupingMultiTree implements GroupingTree {
    private static final long serialVersionUID = 1L;

    private final Map<Row, GroupingTree> map;

    public GroupingMultiTree(Map<Row, GroupingTree> map) {
        // Keeps the caller's map itself rather than a copy, so later changes to that map show
        // through.
        this.map = map;
    }

    @Override
    public Iterable<Map.Entry<Row, GroupingTree>> entries() {
        return map.entrySet();
    }

    public int size() {
        return map.size();
    }

    @Override
    public ArrayRowList toRowList(Scope parent, SelectClause select, WindowBounds bounds, ArrayRow first) {
        // The array is sized from the map, with one slot per group.
        ArrayRow[] rows = new ArrayRow[size()];
        int i = 0;
        for (Map.Entry<Row, GroupingTree> entry : entries()) {
            Row row = (Row)select.eval(parent, entry.getValue(), bounds);

            Row key = entry.getKey();
            // Each row is the prefix first, then the group key's fields, then the selected values.
            rows[i++] = ArrayRow.concat(first, key, row);
        }
        return new ArrayRowList(rows);
    }
}
