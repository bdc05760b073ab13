/*
 * Joins the window descriptions of several sources into one. Two composites are equal only when
 * they hold equal windows in the same order. The constructor copies the given list into its own
 * ArrayList.
 */
package net.elsaza.pipes.types;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.util.Iterables;

/**
 * The windows of several pipes or outputs together, in order.
 */
public class CompositeInfo implements WindowInfo {
    private static final long serialVersionUID = 1L;
    private final List<WindowInfo> windows;

    public CompositeInfo(List<WindowInfo> windows) {
        this.windows = new ArrayList<>(windows);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompositeInfo && windows.equals(((CompositeInfo) o).windows);
    }

    @Override
    public int hashCode() {
        return windows.hashCode();
    }

    @Override
    public String toString() {
        return Iterables.join(", ", windows);
    }
}
