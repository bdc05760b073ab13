package net.elsaza.pipes;

/**
 * Supplies the value of an argument that is missing or does not fit; it may read from the queue.
 */
@FunctionalInterface
public interface Fallback<T> {
    T create(ArgQueue args) throws PipeException;
}
