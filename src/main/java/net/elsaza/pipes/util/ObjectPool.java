package net.elsaza.pipes.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * Thread-safe pool of reusable objects, created on demand. Use as
 * {@code try (ObjectPool<T>.Ref ref = pool.acquire()) { ref.obj()... }}; closing the ref returns
 * the object to the pool.
 */
public class ObjectPool<T> {
    private final ConcurrentLinkedQueue<T> free = new ConcurrentLinkedQueue<>();
    private final Supplier<T> factory;

    public ObjectPool(Supplier<T> factory) {
        this.factory = factory;
    }

    public Ref acquire() {
        T obj = free.poll();
        return new Ref(obj != null ? obj : factory.get());
    }

    public class Ref implements AutoCloseable {
        private final T obj;

        private Ref(T obj) {
            this.obj = obj;
        }

        public T obj() {
            return obj;
        }

        @Override
        public void close() {
            free.offer(obj);
        }
    }
}
