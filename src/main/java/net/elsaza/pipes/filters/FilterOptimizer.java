package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a filter into a simpler one that matches the same events.
 */
public abstract class FilterOptimizer {

    /**
     * Flattens nested ands and ors, returns the only child of an and or an or, removes double
     * negation, and folds the constants: an empty and (all) or an empty or (none) is dropped from
     * an and or an or where it changes nothing, and makes the whole of it where it decides it.
     */
    public static Filter optimize(Filter filter) {
        if (filter instanceof NotFilter) {
            Filter inner = optimize(((NotFilter) filter).filter());
            if (inner instanceof NotFilter) return ((NotFilter) inner).filter();
            if (isAll(inner)) return new OrFilter();
            if (OrFilter.isNone(inner)) return new AndFilter();
            return new NotFilter(inner);
        }
        boolean and = filter instanceof AndFilter;
        if (!and && !(filter instanceof OrFilter)) return filter;

        List<Filter> list = new ArrayList<>();
        for (Filter child : and ? ((AndFilter) filter).filters() : ((OrFilter) filter).filters()) {
            child = optimize(child);
            if (and ? child instanceof AndFilter : child instanceof OrFilter)
                list.addAll(and ? ((AndFilter) child).filters() : ((OrFilter) child).filters());
            else if (and ? OrFilter.isNone(child) : isAll(child))
                return child;
            else
                list.add(child);
        }
        if (list.size() == 1) return list.get(0);
        return and ? new AndFilter(list) : new OrFilter(list);
    }

    private static boolean isAll(Filter filter) {
        return filter instanceof AndFilter && ((AndFilter) filter).isEmpty();
    }
}
