/*
 * A fallback that ignores the argument queue and returns the same object given at construction on
 * every call.
 */
package net.elsaza.pipes.modules;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.PipeException;

public class FallbackToConstant<T> implements Fallback<T> {
    private final T obj;

    public FallbackToConstant(T obj) { this.obj = obj; }

    @Override
    public T create(ArgQueue args) throws PipeException {
        return obj;
    }
}
