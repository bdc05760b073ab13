package net.elsaza.pipes;

import net.elsaza.pipes.filters.ObjectSink;

/**
 * What a filter runtime does with matched objects and the sink registered with the filter.
 */
public interface FilterAction<T> {
    /** Hands the objects to the ObjectSink as they came: single objects singly, batches whole. */
    FilterAction<ObjectSink> DEFAULT = new FilterAction<ObjectSink>() {
        @Override
        public void onSingle(Object obj, ObjectSink sink) {
            sink.onSingle(obj);
        }

        @Override
        public void onBatch(Iterable<?> list, ObjectSink sink) {
            sink.onBatch(list);
        }
    };

    void onSingle(Object obj, T sink);

    void onBatch(Iterable<?> list, T sink);
}
