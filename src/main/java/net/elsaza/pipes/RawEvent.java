package net.elsaza.pipes;

import java.io.Serializable;

/**
 * The objects a pipe emits at once when its output is not rows.
 */
public interface RawEvent extends Iterable<Object>, Serializable {
    int size();

    Object get(int index);
}
