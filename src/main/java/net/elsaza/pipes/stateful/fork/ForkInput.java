/*
 * Decides how an incoming value or batch is timestamped and handed to the fork's branch instances.
 * A null timestamp means the fork moves no time for that input.
 */
package net.elsaza.pipes.stateful.fork;

import java.io.Serializable;

import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertySink;

public interface ForkInput extends Serializable, PropertySink {
    Long timestamp(Object obj);
    Long timestampMany(Iterable iterable);

    void flow(Object obj, PipeInstance... instances);
    void flowMany(Iterable iterable, PipeInstance... instances);
}
