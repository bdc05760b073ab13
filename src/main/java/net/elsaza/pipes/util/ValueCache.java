package net.elsaza.pipes.util;

/**
 * A value loaded on demand and kept for ttl milliseconds. A failed load keeps the default value
 * for the same ttl.
 */
public abstract class ValueCache<T> {
    private final long ttl;
    private final T defaultValue;
    private T value;
    private long loadedAt;
    private boolean loaded = false;

    public ValueCache(long ttl) {
        this(ttl, null);
    }

    public ValueCache(long ttl, T defaultValue) {
        this.ttl = ttl;
        this.defaultValue = defaultValue;
    }

    public abstract T load() throws Exception;

    public synchronized T get() {
        long now = System.currentTimeMillis();
        if (!loaded || now - loadedAt >= ttl) {
            try {
                value = load();
            } catch (Exception e) {
                value = defaultValue;
            }
            loadedAt = now;
            loaded = true;
        }
        return value;
    }
}
