package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.Metadata;

/**
 * A compiled pipe. It describes its output in metadata and creates instances that run it. A pipe
 * that splits runs in two parts: the mapper near the events and the reducer that combines the
 * mapper's output.
 */
public interface Pipe extends PropertySink, Serializable {
    Metadata metadata();

    PipeInstance newInstance(Sink listener);

    boolean split();

    Pipe mapper();

    Pipe reducer();
}
