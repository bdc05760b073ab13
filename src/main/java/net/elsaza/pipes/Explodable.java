package net.elsaza.pipes;

/**
 * A compiled argument that can be spliced into a call as the arguments it yields.
 */
public interface Explodable {
    Iterable<?> explode() throws PipeException;
}
