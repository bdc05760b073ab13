/*
 * Exposes an array of event values as a fixed-size List that cannot be modified; set, add and
 * remove fall back to AbstractList and throw UnsupportedOperationException.
 */
package net.elsaza.pipes;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

public class ArrayRawEvent extends AbstractList<Object> implements RawEvent, RandomAccess {
    private static final long serialVersionUID = 1L;

    private final Object[] objects;

    public ArrayRawEvent(Collection<?> objects) {
        // Collection.toArray returns a new array, so later changes to the collection do not show
        // in this event.
        this(objects.toArray());
    }

    private ArrayRawEvent(Object[] objects) {
        this.objects = objects;
    }

    /**
     * Takes the array as given.
     */
    public static ArrayRawEvent fromArray(Object[] objects) {
        return new ArrayRawEvent(objects);
    }

    @Override
    public int size() {
        return objects.length;
    }

    @Override
    public Object get(int index) {
        return objects[index];
    }
}
