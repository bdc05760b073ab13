package net.elsaza.pipes.model;

import net.elsaza.pipes.WindowBounds;

/**
 * The bounds of one window evaluation: its timestamp (null if none). The callers also pass the
 * window [start, end) in flips, the flips [from, to) merged into the tree and the number of flips
 * the window spans; nothing reads them, so they are not kept.
 */
public class WindowBoundsImpl implements WindowBounds {
    private final Long timestamp;

    public WindowBoundsImpl(Long timestamp, long start, long end, long from, long to, long flips) {
        this.timestamp = timestamp;
    }

    @Override
    public Long timestamp() {
        return timestamp;
    }
}
