package net.elsaza.pipes;

import net.elsaza.pipes.types.RowFields;

/**
 * Receives what a pipe instance emits: rows with their fields, or raw objects when the output is
 * not rows. Each call is one batch.
 */
public interface Sink {
    void onEvent(RowFields fields, RowList rows);

    void onRaw(RawEvent raw);

    /** Ignores everything; subclasses override the callbacks they need. */
    abstract class Empty implements Sink {
        @Override
        public void onEvent(RowFields fields, RowList rows) {
        }

        @Override
        public void onRaw(RawEvent raw) {
        }
    }
}
