/*
 * Tests how pipes are combined (union, join, the @make forms) and how every-period aggregation
 * emits its rows. Each case compiles a query string and feeds it map events, either through a
 * PipeRuntime (online or offline) or through a PipeInstance driven directly. Output is captured by
 * Recorder and compared as nested lists. Timing is driven either by event timestamps or by a
 * ManualSchedulerContext whose advanceTo calls close periods. The last cases split a windowed
 * select into mapper and reducer instances and drive a ClusterHelper.
 */
package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;
import net.elsaza.pipes.time.ManualSchedulerContext;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.util.ClusterHelper;
import net.elsaza.pipes.util.Instances;

class ForkTest {
    /**
     * Fixtures used by most cases: E1 at timestamp 600 and E2 at 1200 fall in different 1-second
     * periods.
     */
    private static final Map<String, Object> E1 = Map.of("x", 1.0, "y", 2.0, "timestamp", 600.0);
    private static final Map<String, Object> E2 = Map.of("x", 3.0, "y", 3.0, "timestamp", 1200.0);

    /** Keeps each emitted batch: rows as lists of their values, raw events as their objects. */
    private static class Recorder implements Sink {
        /**
         * One entry per emit call. A row batch becomes a list of rows, each row a list of its
         * values. A raw event becomes the list of the events it holds. This is why expected values
         * are written as nested List.of.
         */
        final List<List<Object>> batches = new ArrayList<>();

        @Override
        public void onEvent(RowFields fields, RowList rows) {
            List<Object> batch = new ArrayList<>();
            // Copying the row's values into a plain list lets assertEquals compare it by value
            // with List.of literals.
            for (Row row : rows)
                batch.add(Lists.newArrayList(row));
            batches.add(batch);
        }

        @Override
        public void onRaw(RawEvent raw) {
            // Iterating the raw event gives its events, so the union of two @take 1 sides yields
            // [E1, E1] in one batch.
            batches.add(Lists.newArrayList(raw));
        }
    }

    /** Runs the query online on one batch of events and gives what it emitted. */
    private static List<List<Object>> run(String query, Map<?, ?>... events) throws PipeException {
        // All events go in as one flowMany batch. sink.batches is returned after destroy, so
        // anything emitted while shutting down is included.
        PipeRuntime runtime = new PipeRuntime();
        Recorder sink = new Recorder();
        runtime.addOnline(query, sink);
        runtime.flowMany(Arrays.asList(events));
        runtime.destroy();
        return sink.batches;
    }

    /**
     * Both sides aggregate over 1-second periods, so nothing is emitted until a period closes.
     */
    private static final String TIMED_UNION = "[x as v every 1 second union y as v every 1 second]";

    private static Pipe pipe(String query) throws PipeException {
        // Compiling without a runtime leaves the test to create and drive instances and their
        // clocks itself.
        return PipeCompilers.get(PipeCompilers.STRATEGY_PIPE).compile(query);
    }

    /** Events with a host, path, ms and timestamp, at the given times. */
    private static List<Map<String, Object>> requests(double... times) {
        List<Map<String, Object>> events = new ArrayList<>();
        // Host cycles h0, h1, h2 and path alternates "/" and "/x", while ms rises by 10. For
        // example, i = 3 gives host h0, path "/x", ms 40.
        for (int i = 0; i < times.length; i++)
            events.add(Map.of("host", "h" + i % 3, "path", i % 2 == 0 ? "/" : "/x", "ms", 10.0 * (i + 1), "timestamp", times[i]));
        return events;
    }

    /**
     * Expected rows [path, min ms, hosts] for requests at 100, 400, 900, 1100, 1500, 2000, 2300.
     * The first period holds i 0 to 2, so "/" has min 10 with h0 and h2. The second holds 1100 to
     * 2000, so "/x" gets 40 and 60 with h0 and h2, and 2000 counts in the period that ends there.
     * The third holds only 2300.
     */
    private static final List<Object> REQUEST_ROWS = List.of(
            List.of(List.of("/", 10.0, List.of("h0", "h2")), List.of("/x", 20.0, List.of("h1"))),
            List.of(List.of("/", 50.0, List.of("h1")), List.of("/x", 40.0, List.of("h0", "h2"))),
            List.of(List.of("/", 70.0, List.of("h0"))));

    @Test
    void unionGivesTheRowsOfBoth() throws PipeException {
        // Union puts left rows before right rows in one batch: x gives 1 and 3, then y gives 2 and
        // 3.
        assertEquals(List.of(List.of(List.of(1.0), List.of(3.0), List.of(2.0), List.of(3.0))), run("[x as v union y as v]", E1, E2));
        // Pipes with different fields give maps, each with the fields of its own pipe.
        assertEquals(List.of(List.of(Map.of("v", 1.0), Map.of("w", 2.0))), run("[x as v union y as w]", E1));
        assertEquals(List.of(List.of(E1, E1)), run("[@take 1 union @take 1]", E1, E2));
    }

    @Test
    void joinMatchesRowsOnTheJoinFields() throws PipeException {
        // Keys: left 1 and 3, right 2 and 3.
        List<Object> both = List.of(3.0, 30.0, 30.0), left = Arrays.asList(1.0, 10.0, null), right = Arrays.asList(2.0, null, 20.0);
        Map<String, List<Object>> expected = Map.of("join", List.of(both), "ljoin", List.of(left, both),
                "rjoin", List.of(both, right), "lrjoin", List.of(left, both, right));
        for (Map.Entry<String, List<Object>> e : expected.entrySet()) {
            // Each join kind is checked in infix form and as the matching @make function taking
            // the field name; both must give the same single batch. The key is passed as the
            // failure message.
            assertEquals(List.of(e.getValue()), run("[x as k, x * 10 as a " + e.getKey() + " on k y as k, y * 10 as b]", E1, E2), e.getKey());
            assertEquals(List.of(e.getValue()), run("@make" + e.getKey() + "('k', [x as k, x * 10 as a], [y as k, y * 10 as b])", E1, E2));
        }
        // No join fields: every pair, a clashing name gets a suffix.
        assertEquals(List.of(List.of(List.of(1.0, 2.0), List.of(1.0, 3.0), List.of(3.0, 2.0), List.of(3.0, 3.0))), run("[x as k join y as k]", E1, E2));
    }

    @Test
    void makeUnionOfPipes() throws PipeException {
        assertEquals(List.of(List.of(List.of(1.0), List.of(2.0))), run("@makeunion([x as v], [y as v])", E1));
        PipeCompiler<Pipe> compiler = PipeCompilers.get(PipeCompilers.STRATEGY_PIPE);
        // A union of one pipe compiles to that pipe alone, printed with its default every item.
        assertEquals("x as v every item", compiler.compile("@makeunion([x as v])").toString());
        // A field name with no pipe is rejected when compiling, not when running.
        PipeException e = assertThrows(PipeException.class, () -> compiler.compile("@makejoin('k')"));
        assertTrue(e.getMessage().contains("Must pass at least one pipe."), e.getMessage());
    }

    @Test
    void joinRejectsSidesItCannotMatch() {
        PipeCompiler<Pipe> compiler = PipeCompilers.get(PipeCompilers.STRATEGY_PIPE);
        // Joins are checked when compiling. A side yielding raw events, such as @take, fails. So
        // does a right side whose fields the compiler won't match to the left's.
        PipeException e = assertThrows(PipeException.class, () -> compiler.compile("[x as k join on k @take 1]"));
        assertTrue(e.getMessage().contains("Raw-typed pipes aren't allowed: '@take 1'"), e.getMessage());
        e = assertThrows(PipeException.class, () -> compiler.compile("[x as k join on k y > 1 as k]"));
        assertTrue(e.getMessage().contains("Incompatible join field lists"), e.getMessage());
    }

    @Test
    void timedForkEmitsWhenTheManualClockAdvances() throws PipeException {
        Pipe pipe = pipe(TIMED_UNION);
        ManualSchedulerContext clock = new ManualSchedulerContext();
        // The clock is set before the instance starts, so E1 sits in the period closing at 1000.
        // 999 emits nothing; 1000 emits x 1 and y 2.
        clock.advanceTo(500);
        Recorder sink = new Recorder();
        PipeInstance instance = Instances.startDefault(clock, pipe, sink);
        instance.flow(E1);
        clock.advanceTo(999);
        assertEquals(List.of(), sink.batches);
        clock.advanceTo(1000);
        assertEquals(List.of(List.of(List.of(1.0), List.of(2.0))), sink.batches);
        // E2 arrives after 2500, in a period the clock never closes, so only destroy can emit it.
        clock.advanceTo(2500); // a period without events emits nothing
        instance.flow(E2);
        assertEquals(1, sink.batches.size());
        instance.destroy(); // the open period is flushed
        assertEquals(List.of(List.of(3.0), List.of(3.0)), sink.batches.get(1));
    }

    @Test
    void timedForkNotTurnedOnFollowsEventTimestamps() throws PipeException {
        Recorder sink = new Recorder();
        // This instance has no scheduler, so periods close only as later event timestamps pass
        // them.
        PipeInstance instance = pipe(TIMED_UNION).newInstance(sink);
        // One batch: an event at 1000 does not close the period that ends at 1000; the next one does.
        instance.flowMany(List.of(E1, Map.of("x", 5.0, "y", 6.0, "timestamp", 1000.0), E2));
        assertEquals(List.of(List.of(List.of(5.0), List.of(6.0))), sink.batches);
    }

    @Test
    void windowedSelectEmitsEachPeriodOffline() throws PipeException {
        Recorder sink = new Recorder();
        PipeRuntime runtime = new PipeRuntime();
        Valve valve = runtime.addOffline("| min(ms) as lo, list(host) by path every 1 second", sink);
        // The toString shows the "* " source prefix added to a query that starts with a pipe sign.
        assertEquals("* | min(ms) as lo, list(host) by path every 1 second", valve.toString());
        runtime.flowMany(requests(100, 400, 900, 1100, 1500, 2000, 2300));
        // The event at 2300 closed the first two periods. The third is still open until destroy.
        assertEquals(REQUEST_ROWS.subList(0, 2), sink.batches);
        runtime.destroy(); // the open period; "/x" saw no event in it and is dropped
        assertEquals(REQUEST_ROWS, sink.batches);
        // The unit is checked when compiling, and the message gives line and column.
        PipeException e = assertThrows(PipeException.class, () -> pipe("x every 5 parsecs"));
        assertTrue(e.getMessage().contains("Invalid period unit: parsecs (at line 1, column 9)"), e.getMessage());
    }

    @Test
    void windowedSelectWithoutTimeEmitsItsOpenPeriodAtDestroy() throws PipeException {
        Recorder sink = new Recorder();
        PipeRuntime runtime = new PipeRuntime();
        // These events have no timestamp, so no period closes. All three land in one period: group
        // a collects 10 then 30 in arrival order.
        runtime.addOffline("| min(x) as lo, list(y) as ys by g every 1 second", sink);
        runtime.flowMany(List.of(Map.of("x", 1.0, "y", 10.0, "g", "a"), Map.of("x", 2.0, "y", 20.0, "g", "b"),
                Map.of("x", 3.0, "y", 30.0, "g", "a")));
        assertEquals(List.of(), sink.batches);
        runtime.destroy();
        assertEquals(List.of(List.of(List.of("a", 1.0, List.of(10.0, 30.0)), List.of("b", 2.0, List.of(20.0)))), sink.batches);
    }

    @Test
    void windowedSelectFollowsTheSchedulerOnline() throws PipeException {
        ManualSchedulerContext clock = new ManualSchedulerContext();
        Recorder sink = new Recorder();
        // The supplier hands the runtime the manual clock, so online periods follow advanceTo, not
        // the timestamps, which are all 0 here.
        PipeRuntime runtime = new PipeRuntime(new MapPropertySource(), () -> clock);
        runtime.addOnline("| min(ms) as lo, list(host) by path every 1 second", sink);
        List<Map<String, Object>> events = requests(0, 0, 0, 0, 0, 0, 0);
        runtime.flowMany(events.subList(0, 3));
        clock.advanceTo(999);
        assertEquals(List.of(), sink.batches);
        // Events flowed after reaching 1000 fall in the next period. So the three flushes line up
        // with the same three periods as REQUEST_ROWS, and 3500 closes the last.
        clock.advanceTo(1000);
        runtime.flowMany(events.subList(3, 6));
        clock.advanceTo(2000);
        runtime.flowMany(events.subList(6, 7));
        clock.advanceTo(3500);
        assertEquals(REQUEST_ROWS, sink.batches);
    }

    @Test
    void windowedSelectSplitsIntoMappersAndAReducer() throws PipeException {
        Pipe pipe = pipe("min(ms) as lo, list(host) by path every 1 second");
        // split returning true is what makes mapper() and reducer() usable below.
        assertTrue(pipe.split());
        Recorder sink = new Recorder();
        PipeInstance reducer = pipe.reducer().newInstance(sink);
        // Mappers emit partial results as raw events; forwarding them unchanged makes the reducer
        // combine both mappers' output.
        Sink forward = new Sink.Empty() {
            @Override
            public void onRaw(RawEvent raw) {
                reducer.flowMany(raw);
            }
        };
        PipeInstance[] mappers = {pipe.mapper().newInstance(forward), pipe.mapper().newInstance(forward)};
        List<Map<String, Object>> events = requests(100, 400, 900, 1100, 1500, 2000, 2300);
        for (int i = 0; i < events.size(); i++)
            mappers[i % 2].flow(events.get(i));
        for (PipeInstance mapper : mappers)
            mapper.advanceTo(2300); // both clocks reach the last event before they stop
        for (PipeInstance mapper : mappers)
            mapper.destroy();
        reducer.destroy();
        // Within a period, groups come in the order the reducer first got them.
        assertEquals(REQUEST_ROWS.stream().map(b -> Set.copyOf((List<?>) b)).toList(),
                sink.batches.stream().map(Set::copyOf).toList());
    }

    @Test
    void clusterHelperAdvancesOnceEveryKnownSourceReported() {
        // The helper moves this manual clock; each check reads clock.now() to see what it
        // released.
        ManualSchedulerContext clock = new ManualSchedulerContext();
        ClusterHelper helper = new ClusterHelper(clock, 3);
        helper.startAt(0);
        helper.advanceTo("a", 10);
        helper.advanceTo("b", 20);
        assertEquals(0, clock.now()); // a third source is expected
        helper.advanceTo("b", 25); // b again: advances to 10, then 20 (dropping a), then 25
        assertEquals(25, clock.now());
        helper.advanceTo("a", 30);
        assertEquals(25, clock.now()); // b is known and has not reported since
        helper.advanceTo("b", 35);
        assertEquals(30, clock.now()); // only the minimum is released
        helper.advanceTo("a", 30); // stale
        helper.advanceTo("a", 40);
        assertEquals(35, clock.now());
    }
}
