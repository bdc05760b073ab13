/*
 * A fallback that ignores the queue's contents and compiles the expression `_` with the same
 * compiler, reading it back as a scalar of the stored type.
 */
package net.elsaza.pipes.modules;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.types.Type;

public class FallbackToUnderscore<T> implements Fallback<Scalar<T>> {
    private final Type<T> type;

    public FallbackToUnderscore(Type<T> type) {
        this.type = type;
    }

    @Override
    public Scalar<T> create(ArgQueue queue) throws PipeException {
        return queue.compiler().expression().compileToQueue("_").scalar(type).get();
    }
}
