/*
 * Static helpers for any Iterable: joining into text, copying to a typed array, emptiness, first
 * element and bulk add.
 */
package net.elsaza.pipes.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The few Iterable helpers the project uses: mostly joining values into text for toString.
 */
public abstract class Iterables {

    /**
     * Joins the String.valueOf of each element, so null elements print as "null".
     */
    public static String join(String separator, Iterable<?> parts) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            if (!first) builder.append(separator);
            builder.append(part);
            first = false;
        }
        return builder.toString();
    }

    public static String join(String separator, Object[] parts) {
        // Arrays.asList wraps the array as a list view, so the elements are joined in array order.
        return join(separator, Arrays.asList(parts));
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Iterable<? extends T> iterable, Class<T> cls) {
        List<T> list = new ArrayList<>();
        addAll(list, iterable);
        // Array.newInstance creates an array of runtime type cls sized to the list, so the cast
        // holds and toArray fills it without allocating another.
        return list.toArray((T[]) Array.newInstance(cls, list.size()));
    }

    public static boolean isEmpty(Iterable<?> iterable) {
        // Collections answer without creating an iterator; other iterables read at most one
        // element.
        if (iterable instanceof Collection) return ((Collection<?>) iterable).isEmpty();
        return !iterable.iterator().hasNext();
    }

    public static <T> T getFirst(Iterable<? extends T> iterable, T defaultValue) {
        Iterator<? extends T> it = iterable.iterator();
        return it.hasNext() ? it.next() : defaultValue;
    }

    /**
     * Returns whether the collection changed.
     */
    public static <T> boolean addAll(Collection<T> target, Iterable<? extends T> elements) {
        boolean changed = false;
        // The non-short-circuit |= adds every element, so adding (1, 2) to a set that holds 1
        // gives true.
        for (T element : elements)
            changed |= target.add(element);
        return changed;
    }
}
