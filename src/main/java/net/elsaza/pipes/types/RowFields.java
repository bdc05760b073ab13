/*
 * Lays a row's fields out as three clauses end to end, so a flat column index maps to one clause
 * by subtracting the sizes of the clauses before it. Iteration, naming and typing all follow that
 * same order, so column i from get matches the i-th field the iterator yields. sameLayout checks
 * field names and clause sizes only, while equals also compares field types.
 */
package net.elsaza.pipes.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Objects;

import com.google.common.collect.Iterators;

/**
 * The fields of a row: timestamp, group and select clauses, in that order. Field i is column i
 * of the row. A null clause is empty.
 */
public class RowFields implements Iterable<FieldInfo>, Serializable {
    private static final long serialVersionUID = 1L;
    private final ClauseInfo timestamp;
    private final ClauseInfo group;
    private final ClauseInfo select;

    public RowFields(ClauseInfo select) {
        this(null, null, select);
    }

    public RowFields(ClauseInfo timestamp, ClauseInfo group, ClauseInfo select) {
        // A null clause becomes an empty ClauseInfo, so size, get and iterator never see null.
        this.timestamp = timestamp != null ? timestamp : new ClauseInfo();
        this.group = group != null ? group : new ClauseInfo();
        this.select = select != null ? select : new ClauseInfo();
    }

    public ClauseInfo timestamp() {
        return timestamp;
    }

    public ClauseInfo group() {
        return group;
    }

    public ClauseInfo select() {
        return select;
    }

    public int size() {
        return timestamp.size() + group.size() + select.size();
    }

    /**
     * With 1 timestamp field and 2 group fields, index 3 becomes 2 after the timestamp, is not
     * below 2, and gives select.get(0).
     */
    private FieldInfo get(int index) {
        if (index < timestamp.size()) return timestamp.get(index);
        index -= timestamp.size();
        return index < group.size() ? group.get(index) : select.get(index - group.size());
    }

    public String name(int index) {
        return get(index).name();
    }

    public Type<?> type(int index) {
        return get(index).type();
    }

    /**
     * Same clause sizes and field names, whatever the types.
     */
    boolean sameLayout(RowFields other) {
        // When the timestamp sizes, group sizes and totals all match, the select sizes match too.
        if (timestamp.size() != other.timestamp.size() || group.size() != other.group.size() || size() != other.size())
            return false;
        // Objects.equals lets two null names match.
        for (int i = 0; i < size(); i++)
            if (!Objects.equals(name(i), other.name(i))) return false;
        return true;
    }

    @Override
    public Iterator<FieldInfo> iterator() {
        // Follows the same clause order as get, so the n-th field iterated is column n.
        return Iterators.concat(timestamp.iterator(), group.iterator(), select.iterator());
    }

    @Override
    public boolean equals(Object o) {
        // Unlike sameLayout, this also compares types, through ClauseInfo.equals.
        return o instanceof RowFields && timestamp.equals(((RowFields) o).timestamp)
                && group.equals(((RowFields) o).group) && select.equals(((RowFields) o).select);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, group, select);
    }

    @Override
    public String toString() {
        // Fields are joined with ", ", which is the text RowType.displayName puts inside
        // "row(...)".
        return net.elsaza.pipes.util.Iterables.join(", ", this);
    }
}
