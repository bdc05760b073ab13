/*
 * Does the same per-key merging as the insert-only variant, but also supports removal, so popQ can
 * undo earlier pushes. Each key owns a SelectMerger and a count of pushes not yet popped. When
 * grouping is on, popQ drops a key once its count falls to zero; when it is off, the seeded
 * EMPTY_ROW entry is never removed by popQ. get() unwraps a lone ungrouped entry just as the
 * insert variant does.
 */
package net.elsaza.pipes.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.GroupingTree;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.SelectMerger;
import net.elsaza.pipes.Tree;

@SuppressWarnings("unchecked")
public class GroupingMerger extends FullMerger.Queued<GroupingTree> {
    public static final ArrayRow EMPTY_ROW = new ArrayRow();

    private final SelectClause select;

    private final boolean hasGroup;

    private final Map<Row, SingleMerger> state = new LinkedHashMap<>();

    public GroupingMerger(SelectClause select, boolean hasGroup) {
        this.select = select;
        this.hasGroup = hasGroup;
        if (!hasGroup) this.state.put(EMPTY_ROW, new SingleMerger());
    }

    @Override
    public void pushQ(GroupingTree arg) {
        for (Map.Entry<Row, GroupingTree> entry : arg.entries()) {
            SingleMerger merger = state.computeIfAbsent(entry.getKey(), key -> new SingleMerger());
            merger.add(entry.getValue());
        }
    }

    @Override
    public void popQ(GroupingTree arg) {
        for (Map.Entry<Row, GroupingTree> entry : arg.entries()) {
            // Keys that have no merger are skipped without error.
            SingleMerger merger = state.get(entry.getKey());
            // Example: two pushes under key K give size 2. The first pop leaves 1 and returns
            // true, and the second leaves 0 and returns false, so K is removed when grouping is
            // on. Without grouping the emptied merger is kept, so get() still returns a tree.
            if (merger != null && !merger.remove(entry.getValue()) && hasGroup)
                state.remove(entry.getKey());
        }
    }

    public void clearQ() {
        state.clear();
        // Re-seeds the ungrouped key so that clearing matches a newly built instance.
        if (!hasGroup) this.state.put(EMPTY_ROW, new SingleMerger());
    }

    @Override
    public GroupingTree get() {
        Map<Row, GroupingTree> rows = new LinkedHashMap<>();
        for (Map.Entry<Row, SingleMerger> entry : state.entrySet()) {
            rows.put(entry.getKey(), entry.getValue().get());
        }
        if (rows.size() == 1 && rows.containsKey(EMPTY_ROW))
            return rows.get(EMPTY_ROW);
        return new GroupingMultiTree(rows);
    }

    private class SingleMerger {
        private final SelectMerger merger = select.newMerger();

        private int size = 0;

        public void add(Tree tree) {
            size++;
            merger.push(tree);
        }

        public boolean remove(Tree tree) {
            // The tree is not passed to pop(); the select merger decides what one pop removes.
            merger.pop();
            size--;
            // True while this key still has pushes that have not been popped.
            return size > 0;
        }

        public GroupingTree get() {
            return merger.get();
        }
    }

}
