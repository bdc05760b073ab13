/*
 * Routes each yielded object to the inner select state for its group and snapshots every group on
 * flip. The GroupBy state finds or creates the InnerState for the object's group. Each yield
 * resets that group's TTL to the select's ttl, and each flip counts it down, evicting groups that
 * have gone too many flips without input. flip returns a GroupingMultiTree keyed by group row, or
 * the tree of the empty-group state when there are no group expressions.
 */
package net.elsaza.pipes.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.GroupingTree;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.SelectState;
import net.elsaza.pipes.State;
import net.elsaza.pipes.UnsafeRow;

@SuppressWarnings("unchecked")
public class GroupingState implements State {
    private final GroupBy group;
    private final GroupBy.State<InnerState> state;

    private final long ttl;
    /**
     * Counts the flips so far; each new inner state starts from the current value.
     */
    private int flips;

    public GroupingState(int flips, GroupBy group, SelectClause select) {
        this.flips = flips;
        this.ttl = select.ttl();
        // The lambda reads this.flips when a group is first created, not the constructor's value,
        // so a group that appears after several flips starts its select state at that count.
        this.state = group.newState(key -> new InnerState(key, select.newState(this.flips)));
        this.group = group;
    }

    @Override
    public void yield(Scope parent, Object obj) {
        InnerState inner = state.get(parent, obj);
        inner.refreshTTL(ttl);
        inner.yield(parent, obj);
    }

    @Override
    public GroupingTree flip() {
        flips++;

        // Without group expressions, no TTL eviction takes place.
        if (group.size() == 0) return state.emptyState().flip();

        Map<Row, GroupingTree> map = new LinkedHashMap<>();
        for (Iterator<InnerState> it = state.iterator(); it.hasNext();) {
            InnerState entry = it.next();
            long valueTTL = entry.decreaseTTL();
            // Example with ttl 2: a yield sets 2, and the next two flips leave 1 and then 0 and
            // keep the group. A third flip with no yield in between gives -1 and removes it. A ttl
            // of Long.MAX_VALUE disables eviction.
            if (valueTTL < 0 && group.size() != 0 && ttl != Long.MAX_VALUE)
                it.remove();
            else
                map.put(entry.key().toRow(), entry.flip());
        }
        return new GroupingMultiTree(map);
    }

    private static class InnerState implements State {
        private final UnsafeRow key;
        private final SelectState selected;
        private long ttl = 0;


        private InnerState(UnsafeRow key, SelectState selected) {
            this.key = key;
            this.selected = selected;
        }

        public UnsafeRow key() {
            return key;
        }

        public void refreshTTL(long value) {
            ttl = value;
        }

        public long decreaseTTL() {
            return --ttl;
        }

        @Override
        public void yield(Scope parent, Object obj) {
            selected.yield(parent, obj);
        }

        @Override
        public GroupingTree flip() {
            return (GroupingTree)selected.flip();
        }
    }
}
