package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Type;

/**
 * A row of values by position; the names and types come from the RowFields of its row type.
 */
public interface Row extends Iterable<Object>, Serializable {
    /**
     * The clause of the timestamp slot that rows get in front when a pipe adds timestamps.
     */
    ClauseInfo TIMESTAMP_CLAUSE = new ClauseInfo(new FieldInfo("timestamp", Type.NUMBER));

    int size();

    Object get(int index);
}
