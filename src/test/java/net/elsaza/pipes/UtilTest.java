/*
 * Exercises two utilities. Throttler is fed timestamps for two keys, and a serialization round
 * trip is checked to keep its per-key state. BaseConverter is expected to return null for radix 1
 * within a time limit.
 */
package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.elsaza.pipes.time.PeriodUnit;
import net.elsaza.pipes.time.SimplePeriod;
import net.elsaza.pipes.util.BaseConverter;
import net.elsaza.pipes.util.Throttler;

class UtilTest {

    @Test
    void throttlerAcceptsAKeyAgainOnceItsEntriesLapse() throws Exception {
        // At most two offers per key are accepted, with windows of 10 ms and 100 ms.
        Throttler throttler = new Throttler(2, List.of(new SimplePeriod(10, PeriodUnit.MILLISECOND, null),
                new SimplePeriod(100, PeriodUnit.MILLISECOND, null)));
        // Refused within its first period, key a moves to the longer one.
        assertTrue(throttler.offer("a", 0) && throttler.offer("a", 1));
        assertFalse(throttler.offer("a", 2));
        assertTrue(throttler.offer("a", 10));
        // Key b fills up on the first period, so it expires before a.
        assertTrue(throttler.offer("b", 11) && throttler.offer("b", 12));
        assertFalse(throttler.offer("b", 13));
        // Round-trips the throttler through Java serialization; the later offers show that b's
        // recorded entries survive the copy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(throttler);
        }
        throttler = (Throttler) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // b's entries at 11 and 12 still refuse it at 20, and it is accepted again by 30.
        assertFalse(throttler.offer("b", 20));
        assertTrue(throttler.offer("b", 30));
    }

    @Test
    void baseConverterRefusesRadixOne() {
        // The preemptive timeout runs the call on another thread, so the test fails after 5
        // seconds instead of hanging if no result comes back.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> BaseConverter.toBase(5, 1)));
    }
}
