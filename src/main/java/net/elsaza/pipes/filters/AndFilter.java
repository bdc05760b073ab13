/*
 * Combines filters by conjunction, keeping the children in the order given.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.elsaza.pipes.util.Iterables;

/**
 * Matches when every child matches; with no children it matches every event and prints as *.
 */
public class AndFilter implements Filter {
    private static final long serialVersionUID = 1L;
    private final List<Filter> filters;

    public AndFilter(Filter... filters) {
        this(Arrays.asList(filters));
    }

    public AndFilter(List<Filter> filters) {
        // Copied and wrapped as unmodifiable, so neither the caller's list nor users of filters()
        // can change the children afterwards.
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    public List<Filter> filters() {
        return filters;
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // The children compare in order, so an AndFilter of a and b does not equal one of b and a.
        return o instanceof AndFilter && filters.equals(((AndFilter) o).filters);
    }

    @Override
    public int hashCode() {
        return filters.hashCode();
    }

    @Override
    public String toString() {
        return filters.isEmpty() ? "*" : "(" + Iterables.join(" and ", filters) + ")";
    }
}
