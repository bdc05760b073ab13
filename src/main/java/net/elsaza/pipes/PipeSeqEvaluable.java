package net.elsaza.pipes;

import net.elsaza.pipes.types.SeqType;

/**
 * A SeqEvaluable whose result is again a sequence, as a pipe's is.
 */
public interface PipeSeqEvaluable extends SeqEvaluable {
    @Override
    Iterable eval(Scope scope, Iterable seq);

    @Override
    SeqType type();
}
