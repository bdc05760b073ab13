package net.elsaza.pipes.time;

import java.io.Serializable;
import java.util.Map;

/**
 * A span of time that can be added to, subtracted from and aligned on epoch milliseconds.
 */
public interface Period extends Serializable {
    long add(long time);

    long sub(long time);

    /**
     * The latest boundary of this period at or before time.
     */
    long floor(long time);

    boolean supportsFloor();

    /**
     * Approximate length in milliseconds, for periods whose length varies.
     */
    long estimateMillis();

    Period multiply(int value);

    /**
     * A plain map describing the period, as the metadata() function shows it.
     */
    Map simple();

    /**
     * Source text of the period; full adds the time zone when there is one.
     */
    String toString(boolean full);
}
