package net.elsaza.pipes.model;

import net.elsaza.pipes.WindowBounds;

/**
 * The bounds of one window evaluation: its timestamp (null if none), the window [start, end) in
 * flips, the flips [from, to) merged into the tree, and the number of flips the window spans.
 */
public class WindowBoundsImpl implements WindowBounds {
    private final Long timestamp;
    private final long start, end, from, to, flips;

    public WindowBoundsImpl(Long timestamp, long start, long end, long from, long to, long flips) {
        this.timestamp = timestamp;
        this.start = start;
        this.end = end;
        this.from = from;
        this.to = to;
        this.flips = flips;
    }

    @Override
    public Long timestamp() {
        return timestamp;
    }
}
