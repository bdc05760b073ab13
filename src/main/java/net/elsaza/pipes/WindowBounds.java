package net.elsaza.pipes;

/**
 * The window an aggregation is evaluated for.
 */
public interface WindowBounds {
    /**
     * The window's timestamp, or null when it has none.
     */
    Long timestamp();
}
