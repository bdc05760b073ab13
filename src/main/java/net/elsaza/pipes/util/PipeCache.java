/*
 * Memoizes a loader's result per key in a Guava cache bounded to size entries. Failures are stored
 * as well as values, so a failed key rethrows its stored exception through PipeException.handle on
 * each get without calling the loader again, until the entry leaves the cache.
 */
package net.elsaza.pipes.util;

import net.elsaza.pipes.PipeException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class PipeCache<K, V> {

    private final Cache<K, Slot<V>> cache;
    private final Loader<K, V> loader;

    public PipeCache(int size, Loader<K, V> loader) {
        this.loader = loader;
        // Slots are referenced only by the cache, so with weak values the garbage collector may
        // clear any entry, and the next get for that key loads again.
        this.cache = CacheBuilder.newBuilder().maximumSize(size).weakValues().build();
    }

    public V get(K key) throws PipeException {
        Slot<V> slot = cache.getIfPresent(key);
        if (slot == null) {
            try {
                cache.put(key, slot = new Slot<>(loader.load(key), null));
            } catch (Exception e) {
                cache.put(key, slot = new Slot<V>(null, e));
            }
        }
        if (slot.exception != null) throw PipeException.handle(slot.exception);
        return slot.value;
    }

    public interface Loader<K, V> {
        V load(K key) throws PipeException;
    }

    /**
     * Holds either a loaded value or the exception the loader threw; a loader that returns null is
     * still cached as a value.
     */
    private static class Slot<V> {
        private final V value;
        private final Throwable exception;

        private Slot(V value, Exception exception) {
            this.value = value;
            this.exception = exception;
        }
    }

}
