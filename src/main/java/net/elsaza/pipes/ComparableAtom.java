package net.elsaza.pipes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A value with the event it came from, ordered by sort fields evaluated on that event.
 */
public class ComparableAtom implements Comparable<ComparableAtom>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Object value;
    private final Scope parent;
    private final Object obj;
    private final SortField[] fields;
    private transient List<Comparator<Object>> comparators;

    private ComparableAtom(Object value, Scope parent, Object obj, SortField[] fields) {
        this.value = value;
        this.parent = parent;
        this.obj = obj;
        this.fields = fields;
    }

    public static ComparableAtom create(Object value, Scope parent, Object obj, SortField[] fields) {
        return new ComparableAtom(value, parent, obj, fields);
    }

    public Object value() {
        return value;
    }

    /**
     * Compares by the first sort field that tells the two events apart, as this atom's scope sees
     * them.
     */
    @Override
    public int compareTo(ComparableAtom other) {
        if (comparators == null) {
            comparators = new ArrayList<>();
            for (SortField field : fields)
                comparators.add(field.makeComparator(parent));
        }
        for (Comparator<Object> comparator : comparators) {
            int result = comparator.compare(obj, other.obj);
            if (result != 0)
                return result;
        }
        return 0;
    }
}
