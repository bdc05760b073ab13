/*
 * Turns the next queued argument into a SeqEvaluable by trying, in order, an object-typed
 * aggregation, a stateless pipe and a stateful pipe. Each probe yields null on a mismatch, so the
 * first one that matches decides the result.
 */
package net.elsaza.pipes.modules;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.SeqEvaluable;
import net.elsaza.pipes.StatelessPipe;
import net.elsaza.pipes.model.ExprSeqEvaluable;
import net.elsaza.pipes.model.StatefulPipeEvaluable;
import net.elsaza.pipes.types.Type;

public class FallbackToSeqEvaluable implements Fallback<SeqEvaluable> {
    @Override
    public SeqEvaluable create(ArgQueue queue) throws PipeException {
        Aggregation<Object> aggregation = queue.aggregation(Type.OBJECT).getSafe();
        if (aggregation != null) return new ExprSeqEvaluable(aggregation);
        StatelessPipe stateless = queue.getSafe(StatelessPipe.class);
        if (stateless != null) return stateless.evaluable();
        Pipe stateful = queue.getSafe(Pipe.class);
        if (stateful != null) return new StatefulPipeEvaluable(stateful);
        // When nothing matches, the next argument is read only to name it and its class in the
        // error.
        Object next = queue.get();
        throw new PipeException("Invalid argument for transform operator. Expected scalar, aggregation, or pipe. Found: %s (%s)",
                next, next.getClass().getSimpleName());
    }
}
