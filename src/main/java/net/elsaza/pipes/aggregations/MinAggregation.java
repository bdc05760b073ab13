package net.elsaza.pipes.aggregations;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.types.Type;

/**
 * <code>min(fn)</code>
 * <p>Returns the smallest value of fn in set.</p>
 */
@Export("min")
@Help(key="aggregation-min")
public class MinAggregation<T extends Comparable<T>> extends OrderAggregation<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Passing false selects the smallest value. The "min(%s)" template is filled with the
     * expression when the description is built.
     */
    public MinAggregation(ArgQueue queue) throws PipeException {
        super(queue.scalar(Type.COMPARABLE).get(), false, "min(%s)");
    }

    /**
     * Nulls sort first, so they are skipped, as the scalar min skips them; no value gives null.
     */
    @Override
    public boolean accept(T eval) {
        return eval != null;
    }
}
