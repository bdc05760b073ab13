package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.elsaza.pipes.util.Iterables;

/**
 * Matches when any child matches; with no children it never matches and prints as not *.
 */
public class OrFilter implements Filter {
    private static final long serialVersionUID = 1L;
    private final List<Filter> filters;

    public OrFilter(Filter... filters) {
        this(Arrays.asList(filters));
    }

    public OrFilter(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    public List<Filter> filters() {
        return filters;
    }

    /** True for an or of no children, the filter that never matches. */
    public static boolean isNone(Filter filter) {
        return filter instanceof OrFilter && ((OrFilter) filter).filters.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrFilter && filters.equals(((OrFilter) o).filters);
    }

    @Override
    public int hashCode() {
        return 31 * filters.hashCode() + 1;
    }

    @Override
    public String toString() {
        return filters.isEmpty() ? "not *" : "(" + Iterables.join(" or ", filters) + ")";
    }
}
