/*
 * Gives argument getters one set of get, optional, safe and array entry points, and every one of
 * them ends in the subclass's reallyGet with different optional and allowNulls flags. get demands
 * a value with (false, false), and getOptional passes (true, true) with a fallback. getSafe passes
 * (false, true) and hands the same fallback to retry if reallyGet throws a PipeException.
 * Overloads without a Class use the class given to the constructor, and overloads without a
 * fallback use a FallbackToConstant over null. The array variants repeat one getter style while
 * hasNext holds and collect the results.
 */
package net.elsaza.pipes.modules;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgGetter;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.PipeException;
import com.google.common.collect.Iterables;

/** Base for getting arguments. */
public abstract class ArgGetterImpl<T> implements ArgGetter<T> {
    /**
     * Target class for the overloads that take no Class argument, and the element class of the
     * array built by array().
     */
    private final Class<T> clazz;

    public ArgGetterImpl(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T get() throws PipeException {
        return get(clazz);
    }

    @Override
    public <Q extends T> Q get(Class<Q> clazz) throws PipeException {
        return reallyGet(clazz, false, false, null);
    }

    @Override
    public T getOptional() throws PipeException {
        return getOptional(new FallbackToConstant<>(null));
    }

    @Override
    public T getOptional(Fallback<? extends T> fallback) throws PipeException {
        return getOptional(clazz, fallback);
    }

    @Override
    public <Q extends T> Q getOptional(Class<Q> clazz) throws PipeException {
        return getOptional(clazz, new FallbackToConstant<>(null));
    }

    public <Q extends T> Q getOptional(Class<Q> clazz, Fallback<? extends Q> fallback) throws PipeException {
        return reallyGet(clazz, true, true, fallback);
    }

    @Override
    public T getSafe() throws PipeException {
        return getSafe(new FallbackToConstant<>(null));
    }

    @Override
    public T getSafe(Fallback<T> fallback) throws PipeException {
        return getSafe(clazz, fallback);
    }

    public <Q extends T> Q getSafe(Class<Q> clazz) throws PipeException {
        return getSafe(clazz, new FallbackToConstant<>(null));
    }

    @Override
    public <Q extends T> Q getSafe(Class<Q> clazz, Fallback<? extends Q> fallback) throws PipeException {
        try {
            // The argument is required here but may compile to null. Any PipeException is handed
            // to retry with the same fallback, so the subclass decides how to recover.
            return reallyGet(clazz, false, true, fallback);
        } catch (PipeException e) {
            return retry(fallback);
        }
    }

    @Override
    public T[] array() throws PipeException {
        return array(clazz);
    }

    @SuppressWarnings("unchecked")
    public <Q extends T> Q[] array(Class<Q> clazz) throws PipeException {
        List<Q> list = new ArrayList<>();
        // Arguments are consumed until hasNext is false. The first failing get throws out of the
        // loop, so no partial array is returned, and an exhausted getter yields an empty array.
        while (hasNext())
            list.add(get(clazz));
        // Guava builds the array with the runtime class clazz, so the elements keep their
        // requested type.
        return Iterables.toArray(list, clazz);
    }

    public T[] arraySafe(Fallback<? extends T> fallback) throws PipeException {
        return arraySafe(clazz, fallback);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <Q extends T> Q[] arraySafe(Class<Q> clazz, Fallback<? extends Q> fallback) throws PipeException {
        List<Q> list = new ArrayList<>();
        while (hasNext())
            list.add(getSafe(clazz, fallback));
        return Iterables.toArray(list, clazz);
    }

    public T[] arrayOptional(Fallback<? extends T> fallback) throws PipeException {
        return arrayOptional(clazz, fallback);
    }

    @SuppressWarnings("unchecked")
    public <Q extends T> Q[] arrayOptional(Class<Q> clazz, Fallback<? extends Q> fallback) throws PipeException {
        List<Q> list = new ArrayList<>();
        while (hasNext())
            list.add(getOptional(clazz, fallback));
        return Iterables.toArray(list, clazz);
    }
}
