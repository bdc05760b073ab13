/*
 * Runs queries inside PipeRuntime instances and checks what reaches their sinks. Each sink is a
 * SinkAsMap that appends its tag and the batch of maps to the shared out list, and take returns
 * that record and clears it. Valves returned by addOnline and addOffline are detached, destroyed
 * or moved between runtimes, and runtime.size and flow's return value are checked after each step.
 * One runtime is built without auto flush, so changes wait for flush; another test shows that a
 * query that fails to compile adds nothing.
 */
package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.elsaza.pipes.time.DefaultScheduler;
import net.elsaza.pipes.util.SinkAsMap;

class RuntimeTest {
    /**
     * JUnit makes a fresh instance for each test method, so the record starts empty in each test.
     */
    private final List<String> out = new ArrayList<>();

    /** Records each batch as "tag[maps]". */
    private Sink sink(String tag) {
        return new SinkAsMap() {
            @Override
            public void onMaps(List<Map<String, Object>> maps) {
                out.add(tag + maps);
            }
        };
    }

    private String take() {
        String s = out.toString();
        out.clear();
        return s;
    }

    private static Map<String, Object> event(double x, String g) {
        return Map.of("x", x, "g", g);
    }

    @Test
    void addFlowAndSize() throws PipeException {
        PipeRuntime runtime = new PipeRuntime();
        Valve online = runtime.addOnline("g:a | x", sink("A"));
        runtime.addOffline("@take 1 | x", sink("B"));
        assertEquals(2, runtime.size());
        // The printed valve adds the default "every item".
        assertEquals("g:a | x every item", online.toString());
        // The event has g = a, so both queries emit x = 1 and the runtime reports 2.
        assertEquals(2, runtime.flow(event(1, "a")));
        assertEquals("[A[{x=1.0}], B[{x=1.0}]]", take());
        // Neither event passes g:a, so only B records a row.
        assertEquals(1, runtime.flowMany(List.of(event(2, "b"), event(3, "b"))));
        assertEquals("[B[{x=2.0}]]", take());
    }

    @Test
    void dettachDestroyAndMove() throws PipeException {
        PipeRuntime runtime = new PipeRuntime();
        Valve a = runtime.addOnline("| x", sink("A"));
        Valve b = runtime.addOnline("| x", sink("B"));
        // isolate returns a runtime with no valves of its own.
        PipeRuntime other = runtime.isolate();
        assertEquals(0, other.size());
        // The second dettach returns false, since the valve is already detached.
        assertTrue(a.dettach());
        assertFalse(a.dettach());
        // A detached valve cannot be added elsewhere.
        assertThrows(IllegalArgumentException.class, () -> other.add(true, a));
        // Adding b to other takes it out of runtime, which then has no valves left.
        Valve moved = other.add(true, b);
        assertEquals(0, runtime.size());
        assertEquals(1, other.size());
        assertEquals(0, runtime.flow(event(1, "a")));
        assertEquals(1, other.flow(event(2, "a")));
        assertEquals("[B[{x=2.0}]]", take());
        // As with dettach, a second destroy returns false.
        assertTrue(moved.destroy());
        assertFalse(moved.destroy());
        assertEquals(0, other.flow(event(3, "a")));
    }

    @Test
    void destroyRemovesEveryValve() throws PipeException {
        PipeRuntime runtime = new PipeRuntime();
        runtime.addOnline("| x", sink("A"));
        runtime.addOffline("@take 1", sink("B"));
        runtime.destroy();
        assertEquals(0, runtime.size());
        assertEquals(0, runtime.flow(event(1, "a")));
        assertEquals("[]", take());
    }

    @Test
    void withoutAutoFlushChangesWaitForFlush() throws PipeException {
        // The false argument turns auto flush off, so adding and detaching take effect only at
        // flush.
        PipeRuntime runtime = new PipeRuntime(new MapPropertySource(), new DefaultScheduler(), false);
        Valve valve = runtime.addOnline("| x", sink("A"));
        assertEquals(0, runtime.flow(event(1, "a")));
        runtime.flush();
        assertEquals(1, runtime.flow(event(2, "a")));
        valve.dettach();
        // The detach is still pending, so the valve runs once more until the next flush.
        assertEquals(1, runtime.flow(event(3, "a")));
        runtime.flush();
        assertEquals(0, runtime.flow(event(4, "a")));
        assertEquals("[A[{x=2.0}], A[{x=3.0}]]", take());
    }

    @Test
    void queryThatDoesNotCompileAddsNothing() {
        PipeRuntime runtime = new PipeRuntime();
        PipeException e = assertThrows(PipeException.class, () -> runtime.addOnline("| x +", sink("A")));
        // "| x +" ends after five characters, and the error is placed at column 5.
        assertEquals("Syntax error: unexpected end of text (at line 1, column 5)", e.getMessage());
        e = assertThrows(PipeException.class, () -> runtime.addOffline("@nope 1", sink("A")));
        assertTrue(e.getMessage().startsWith("No such function: '@nope'"), e.getMessage());
        // Neither failed call left a valve behind.
        assertEquals(0, runtime.size());
    }
}
