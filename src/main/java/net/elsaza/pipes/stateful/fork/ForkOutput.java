/*
 * Turns collected branch results into output for the fork's sink. It also supplies the fork's
 * metadata and, when needed, the single output type allowed.
 */
package net.elsaza.pipes.stateful.fork;

import java.io.Serializable;

import net.elsaza.pipes.PropertySink;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.OutputType;

public interface ForkOutput extends Serializable, PropertySink {
    void flush(Sink sink, Long time, Iterable... events);
    Metadata metadata();
    OutputType restrictedOutput();
}
