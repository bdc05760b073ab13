/*
 * Turns a filter tree into a value of type T: visit picks one of four abstract callbacks by the
 * filter's runtime class, and a subclass recurses into children by calling visit or visitList
 * again. TermFilter leaves go to visitAutomaton.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.PipeException;

/**
 * Computes a value from a filter tree; visit dispatches on the kind of filter.
 */
public abstract class FilterVisitor<T> {

    public T visit(Filter filter) throws PipeException {
        if (filter instanceof AndFilter)
            return visitAnd((AndFilter) filter);
        if (filter instanceof OrFilter)
            return visitOr((OrFilter) filter);
        if (filter instanceof NotFilter)
            return visitNot((NotFilter) filter);
        if (filter instanceof TermFilter)
            return visitAutomaton((TermFilter) filter);
        // Any other Filter implementation, or null, ends here with an exception rather than a
        // default value.
        throw new IllegalArgumentException("Unknown filter type " + filter);
    }

    /** Visits each filter in order. */
    public List<T> visitList(List<Filter> filters) throws PipeException {
        List<T> list = new ArrayList<>();
        // Results keep the input order; an exception from one child ends the whole list.
        for (Filter filter : filters)
            list.add(visit(filter));
        return list;
    }

    public abstract T visitAnd(AndFilter filter) throws PipeException;

    public abstract T visitOr(OrFilter filter) throws PipeException;

    public abstract T visitNot(NotFilter filter) throws PipeException;

    public abstract T visitAutomaton(TermFilter filter) throws PipeException;
}
