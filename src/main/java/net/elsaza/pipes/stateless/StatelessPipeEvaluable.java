package net.elsaza.pipes.stateless;

import net.elsaza.pipes.PipeSeqEvaluable;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.SeqType;

/**
 * Base class for stateless sequence pipes. By default it is not justMap and does not support
 * timestamps.
 */
public abstract class StatelessPipeEvaluable implements PipeSeqEvaluable {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean justMap() {
        return false;
    }

    @Override
    public Iterable eval(Scope scope, Iterable object) {
        return eval(false, scope, object);
    }

    /**
     * The withTimestamp flag is ignored here. Each eval overload delegates to the other, so a subclass must
     * override at least one of them or the calls never end.
     */
    public Iterable eval(boolean withTimestamp, Scope scope, Iterable object) {
        return eval(scope, object);
    }

    public boolean supportsTimestamp() {
        return false;
    }

    @Override
    public abstract SeqType type();

    public abstract String toString(boolean parens);
}
