package net.elsaza.pipes.filters;

/**
 * Receives the objects that pass a filter, one at a time or as a batch.
 */
public interface ObjectSink {
    void onSingle(Object obj);

    void onBatch(Iterable<?> obj);

    /** Delivers a batch as single objects, in order. */
    abstract class ReverseDefault implements ObjectSink {
        @Override
        public void onBatch(Iterable<?> obj) {
            for (Object o : obj)
                onSingle(o);
        }
    }
}
