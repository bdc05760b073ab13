/*
 * Wraps one child filter and negates it; equality and hashing follow the child, so negations of
 * equal filters are equal.
 */
package net.elsaza.pipes.filters;

/**
 * Matches when its child does not.
 */
public class NotFilter implements Filter {
    private static final long serialVersionUID = 1L;
    private final Filter filter;

    public NotFilter(Filter filter) {
        this.filter = filter;
    }

    public Filter filter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotFilter && filter.equals(((NotFilter) o).filter);
    }

    @Override
    public int hashCode() {
        // The added 2 keeps a negation's hash apart from OrFilter's, which adds 1.
        return 31 * filter.hashCode() + 2;
    }

    @Override
    public String toString() {
        return "not " + filter;
    }
}
