package net.elsaza.pipes;

import java.io.Serializable;

/**
 * The rows a pipe emits at once.
 */
public interface RowList extends Iterable<Row>, Serializable {
    int size();

    Row get(int index);
}
