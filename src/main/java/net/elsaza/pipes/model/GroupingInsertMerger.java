/*
 * Combines grouped partial results by group key, with one select insert merger per key. pushQ
 * splits each incoming GroupingTree into its key and subtree entries and feeds each subtree to the
 * merger for that key. get() asks every merger for its result and puts the results back together.
 * Without grouping, one entry under EMPTY_ROW is seeded at construction and on clear, and get()
 * returns that entry's tree unwrapped when it is the only key.
 */
package net.elsaza.pipes.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.GroupingTree;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.SelectInsertMerger;
import net.elsaza.pipes.Tree;

@SuppressWarnings("unchecked")
public class GroupingInsertMerger extends InsertMerger.Base<GroupingTree> {
    public static final ArrayRow EMPTY_ROW = new ArrayRow();

    private final SelectClause select;

    private final boolean hasGroup;

    /**
     * The LinkedHashMap keeps keys in first-push order, and get() and the tree it returns keep
     * that order.
     */
    private final Map<Row, SingleMerger> state = new LinkedHashMap<>();

    public GroupingInsertMerger(SelectClause select, boolean hasGroup) {
        this.select = select;
        this.hasGroup = hasGroup;
        // Seeding the ungrouped key means get() yields a result even before any push.
        if (!hasGroup) this.state.put(EMPTY_ROW, new SingleMerger());
    }

    @Override
    public void pushQ(GroupingTree arg) {
        for (Map.Entry<Row, GroupingTree> entry : arg.entries()) {
            // A key seen for the first time gets a fresh merger from the select clause.
            SingleMerger merger = state.computeIfAbsent(entry.getKey(), key -> new SingleMerger());
            merger.add(entry.getValue());
        }
    }

    @Override
    public void clear() {
        state.clear();
        // Re-seeds the ungrouped key, as the constructor does, so a cleared merger behaves like a
        // new one.
        if (!hasGroup) this.state.put(EMPTY_ROW, new SingleMerger());
    }

    @Override
    public GroupingTree get() {
        Map<Row, GroupingTree> rows = new LinkedHashMap<>();
        for (Map.Entry<Row, SingleMerger> entry : state.entrySet()) {
            rows.put(entry.getKey(), entry.getValue().get());
        }
        // Only a lone EMPTY_ROW entry is unwrapped; any other single key still comes back as a
        // GroupingMultiTree.
        if (rows.size() == 1 && rows.containsKey(EMPTY_ROW))
            return rows.get(EMPTY_ROW);
        return new GroupingMultiTree(rows);
    }

    private class SingleMerger {
        /**
         * Each group merges independently through its own select merger.
         */
        private final SelectInsertMerger merger = select.newInsertMerger();

        private int size = 0;

        public void add(Tree tree) {
            size++;
            merger.push(tree);
        }

        public GroupingTree get() {
            return merger.get();
        }
    }

}
