package net.elsaza.pipes;

/**
 * Reads the next arguments of a call as values of class T. Plain reads fail on a missing argument,
 * optional reads use a fallback for a missing or null one, and safe reads use it (after a retry)
 * when the argument does not fit.
 */
public interface ArgGetter<T> {
    boolean hasNext();

    T get() throws PipeException;

    <Q extends T> Q get(Class<Q> clazz) throws PipeException;

    T getOptional() throws PipeException;

    T getOptional(Fallback<? extends T> fallback) throws PipeException;

    <Q extends T> Q getOptional(Class<Q> clazz) throws PipeException;

    T getSafe() throws PipeException;

    T getSafe(Fallback<T> fallback) throws PipeException;

    <Q extends T> Q getSafe(Class<Q> clazz) throws PipeException;

    <Q extends T> Q getSafe(Class<Q> clazz, Fallback<? extends Q> fallback) throws PipeException;

    T[] array() throws PipeException;

    <Q extends T> Q[] array(Class<Q> clazz) throws PipeException;

    <Q extends T> Q[] arraySafe(Class<Q> clazz, Fallback<? extends Q> fallback) throws PipeException;

    /**
     * Steps back to the argument just read and lets the fallback produce the value instead.
     */
    <W extends T> W retry(Fallback<W> fallback) throws PipeException;

    /**
     * The one read all other reads go through.
     */
    <W extends T> W reallyGet(Class<W> clazz, boolean optional, boolean allowNulls, Fallback<? extends W> fallback) throws PipeException;
}
