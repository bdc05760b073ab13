package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.RowFields;

/**
 * Writes new field values onto an event of a property source.
 */
public interface PropertyReplacer extends Serializable {
    /** Returns the event with the fields set to the row's values; the given event is unchanged. */
    Object replaceValues(Object object, RowFields fields, Row row);
}
