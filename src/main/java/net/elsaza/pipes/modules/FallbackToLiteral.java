/*
 * A fallback that consumes no arguments and builds a new Literal of the stored type and value on
 * each call, so each use gets its own scalar node.
 */
package net.elsaza.pipes.modules;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.types.Type;

public class FallbackToLiteral<T> implements Fallback<Scalar<T>> {
    private final Type<T> type;
    private final Object obj;

    public FallbackToLiteral(Type<T> type, Object obj) {
        this.type = type;
        this.obj = obj;
    }

    @Override
    public Scalar<T> create(ArgQueue args) throws PipeException {
        return new Literal<>(type, obj);
    }
}
