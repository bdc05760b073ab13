/*
 * Input side of the reducer fork. Only batches that are a ForkRawEvent carry data, and slot i goes
 * to branch i. Single objects and other iterables are ignored and carry no timestamp.
 */
package net.elsaza.pipes.stateful.fork;

import net.elsaza.pipes.PipeInstance;

public class DelayedInput implements ForkInput {
    private static final long serialVersionUID = 1L;

    @Override
    public Long timestamp(Object obj) {
        return null;
    }

    @Override
    public Long timestampMany(Iterable iterable) {
        if (iterable instanceof ForkRawEvent)
            return ((ForkRawEvent)iterable).timestamp();
        return null;
    }

    /**
     * A single value has no branch slots, so it is dropped.
     */
    @Override
    public void flow(Object obj, PipeInstance... instances) {
    }

    @Override
    public void flowMany(Iterable iterable, PipeInstance... instances) {
        if (iterable instanceof ForkRawEvent)
            ((ForkRawEvent)iterable).flowAt(instances);
    }
}
