/*
 * Collects the distinct key values, in order of first appearance, by using a linked hash set as
 * the collection.
 */
package net.elsaza.pipes.aggregations.unsafe;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;

@Export("set")
@Help(key = "aggregation-set")
public class SetAggregation extends CollectionAggregation {
    private static final long serialVersionUID = 1L;

    public SetAggregation(ArgQueue queue) throws PipeException {
        super(queue);
    }

    @Override
    public String name() {
        return "set";
    }

    @Override
    public Collection makeCollection() {
        // A linked set drops repeated values while keeping the order in which they were first
        // added.
        return new LinkedHashSet<>();
    }
}
