package net.elsaza.pipes.types;

import net.elsaza.pipes.time.Period;

/**
 * An output of type TIMED: it fires on a period, and is that period for the time queue.
 */
public interface TimeOutput extends Output, Period {
}
