/*
 * Passes objects to forked pipe instances unchanged and derives the event time by evaluating a
 * numeric timestamp expression on them.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.Iterator;

import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;

public class NormalInput implements ForkInput {
    private static final long serialVersionUID = 1L;
    private final Evaluable<Double> timestamp;

    public NormalInput(Evaluable<Double> timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Long timestamp(Object obj) {
        // longValue truncates toward zero, so 1500.9 becomes 1500; a null result gives a null
        // timestamp.
        Double eval = timestamp.eval(null, obj);
        return eval != null ? eval.longValue() : null;
    }

    @Override
    public Long timestampMany(Iterable iterable) {
        // Only the first element of the batch is evaluated; an empty batch yields null.
        Iterator iterator = iterable.iterator();
        Double eval = iterator.hasNext() ? timestamp.eval(null, iterator.next()) : null;
        return eval != null ? eval.longValue() : null;
    }

    @Override
    public void flow(Object obj, PipeInstance... instances) {
        // The same object is passed to every instance, in array order.
        for (PipeInstance instance : instances)
            instance.flow(obj);
    }

    @Override
    public void flowMany(Iterable iterable, PipeInstance... instances) {
        for (PipeInstance instance : instances)
            instance.flowMany(iterable);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        timestamp.visit(parent, visitor);
        return visitor;
    }
}
