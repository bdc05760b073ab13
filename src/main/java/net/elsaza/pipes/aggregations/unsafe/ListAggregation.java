/*
 * Collects every key value into a list, so duplicates and arrival order are both kept.
 */
package net.elsaza.pipes.aggregations.unsafe;

import java.util.ArrayList;
import java.util.Collection;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;

@Export("list")
@Help(key = "aggregation-list")
public class ListAggregation extends CollectionAggregation {
    private static final long serialVersionUID = 1L;

    public ListAggregation(ArgQueue queue) throws PipeException {
        super(queue);
    }

    @Override
    public String name() {
        return "list";
    }

    @Override
    public Collection makeCollection() {
        // A new list for each state period and each merge.
        return new ArrayList<>();
    }
}
