package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.Type;

/**
 * Evaluates a whole sequence: the right side of {@code seq |> e}.
 */
public interface SeqEvaluable extends PropertySink, Serializable {
    Object eval(Scope scope, Iterable seq);

    /** True when it maps each element to one value, so the result is a seq of the same length. */
    boolean justMap();

    Type type();
}
