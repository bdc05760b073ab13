package net.elsaza.pipes;

import java.util.Map;

/**
 * Aggregated trees of a select, keyed by group row. An ungrouped tree is its own single entry
 * under the empty row.
 */
public interface GroupingTree extends Tree {
    Iterable<Map.Entry<Row, GroupingTree>> entries();

    /** One row per group: first, then the group key, then the select's values. */
    ArrayRowList toRowList(Scope parent, SelectClause select, WindowBounds bounds, ArrayRow first);
}
