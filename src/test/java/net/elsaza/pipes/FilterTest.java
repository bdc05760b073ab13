package net.elsaza.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.elsaza.pipes.filters.AndFilter;
import net.elsaza.pipes.filters.DependencyChecker;
import net.elsaza.pipes.filters.FastFilterTester;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.FilterOptimizer;
import net.elsaza.pipes.filters.FilterRuntime;
import net.elsaza.pipes.filters.FilterTester;
import net.elsaza.pipes.filters.NotFilter;
import net.elsaza.pipes.filters.ObjectSink;
import net.elsaza.pipes.filters.OrFilter;
import net.elsaza.pipes.time.DefaultScheduler;
import net.elsaza.pipes.types.RowFields;

class FilterTest {
    private static final PipeCompiler<Filter> FILTERS = PipeCompilers.get(PipeCompilers.STRATEGY_FILTER);
    private static final List<Map<String, Object>> EVENTS = List.of(Map.of("host", "web1", "level", "error"),
            Map.of("host", "web2", "level", "info"), Map.of("host", "db", "level", "error"), Map.of("level", "info"));

    /** An event's host, or - when it has none. */
    private static Object label(Object event) {
        return ((Map<?, ?>) event).containsKey("host") ? ((Map<?, ?>) event).get("host") : "-";
    }

    /** The labels of the events the filter matches; FilterTester and FastFilterTester must agree. */
    private static String match(String text, List<?> events) throws PipeException {
        Filter filter = FILTERS.compile(text);
        FilterTester tester = new FilterTester(filter);
        FastFilterTester fast = new FastFilterTester(filter);
        List<Object> matched = new ArrayList<>();
        for (Object event : events) {
            assertEquals(tester.accepts(event), fast.accepts(event), text);
            if (tester.accepts(event)) matched.add(label(event));
        }
        return String.join(" ", matched.stream().map(String::valueOf).toList());
    }

    /** The values of property host among the given ones that the filter matches. */
    private static String matchValues(String text, String... values) throws PipeException {
        List<Map<String, Object>> events = new ArrayList<>();
        for (String value : values) events.add(Map.of("host", value));
        return match(text, events);
    }

    /** Records the host of each raw event, or the first value of each row, it receives. */
    private static Sink recorder(List<Object> got) {
        return new Sink() {
            @Override
            public void onEvent(RowFields fields, RowList rows) {
                for (Row row : rows) got.add(row.get(0));
            }

            @Override
            public void onRaw(RawEvent raw) {
                for (Object event : raw) got.add(label(event));
            }
        };
    }

    @Test
    void filterTextTellsMatchingEventsFromTheRest() throws PipeException {
        assertEquals("web1", match("host:web1", EVENTS));
        assertEquals("web1 web2", match("host:web*", EVENTS));
        assertEquals("web1 web2", match("host:w?b?", EVENTS));
        assertEquals("web2 db -", match("not host:web1", EVENTS));
        assertEquals("web1", match("host:web* level:error", EVENTS));
        assertEquals("web1", match("host:web* AND level:error", EVENTS));
        assertEquals("web2 db -", match("host:db or level:info", EVENTS));
        assertEquals("web1 db", match("host:(web1 or db)", EVENTS));
        assertEquals("db", match("not (host:web* or level:info)", EVENTS));
        assertEquals("web1 web2 db -", match("*", EVENTS));
    }

    @Test
    void fullPipesGetOnlyTheEventsTheirFiltersMatch() throws PipeException {
        PipeRuntime runtime = new PipeRuntime();
        Map<String, List<Object>> got = new LinkedHashMap<>();
        Valve dropped = runtime.addOnline("host:web2 | @take 10", recorder(new ArrayList<>()));
        for (String query : List.of("host:web1 | @take 10", "host:web* | @take 10", "not host:web1 | @take 10",
                "host:db level:error | host", "@take 10")) {
            got.put(query, new ArrayList<>());
            runtime.addOnline(query, recorder(got.get(query)));
        }
        assertTrue(dropped.destroy());
        List<Integer> counts = new ArrayList<>();
        for (Map<String, Object> event : EVENTS) counts.add(runtime.flow(event));
        assertEquals(List.of(3, 3, 3, 2), counts);
        assertEquals(5, runtime.flowMany(EVENTS));
        runtime.destroy();
        assertEquals("{host:web1 | @take 10=[web1, web1], host:web* | @take 10=[web1, web2, web1, web2], "
                + "not host:web1 | @take 10=[web2, db, -, web2, db, -], host:db level:error | host=[db, db], "
                + "@take 10=[web1, web2, db, -, web1, web2, db, -]}", got.toString());
    }

    @Test
    void addFilterHandsMatchingRawEventsToAnObjectSink() throws PipeException {
        PipeRuntime runtime = new PipeRuntime();
        List<Object> got = new ArrayList<>();
        runtime.addFilter(FILTERS.compile("level:error"), new ObjectSink.ReverseDefault() {
            @Override
            public void onSingle(Object obj) {
                got.add(obj);
            }
        });
        runtime.flowMany(EVENTS);
        runtime.flow(EVENTS.get(1));
        runtime.flow(EVENTS.get(2));
        runtime.destroy();
        assertEquals(List.of(EVENTS.get(0), EVENTS.get(2), EVENTS.get(2)), got);
    }

    @Test
    void reprDescribesTheRegisteredAutomata() throws PipeException {
        PipeRuntime runtime = new PipeRuntime();
        runtime.addOnline("host:web1 | @take 1", null);
        runtime.addOnline("host:web2 or not level:x | @take 1", null);
        // Asked before any event flows: the automata are built for it.
        String simple = runtime.repr(true).toString(), full = runtime.repr(false).toString();
        runtime.destroy();
        for (String repr : List.of(simple, full)) {
            assertTrue(repr.startsWith("digraph {") && repr.contains("start -> a0_s0 [label=\"object(host)\"]")
                    && repr.contains("start -> a1_s0 [label=\"object(level)\"]") && repr.contains("f_filter_0[label=\"1\"]")
                    && repr.contains("f_filter_1[label=\"2\"]") && repr.contains("[label=\"not\"]")
                    && repr.contains("[label=\"or\"]"), repr);
        }
        // The two host terms share their prefix "web": one edge holds it in the simplified graph.
        assertEquals(2, simple.split("label=\"007700650062\"").length, simple);
        assertTrue(!simple.contains("listener_") && full.contains("listener_2[label=\"2\"]")
                && full.contains("a0_s4 -> listener_0"), full);
    }

    @Test
    void optimizerRules() throws PipeException {
        Filter a = FILTERS.compile("h:a"), b = FILTERS.compile("h:b");
        AndFilter all = new AndFilter();
        OrFilter none = new OrFilter();
        assertEquals(a, FilterOptimizer.optimize(new AndFilter(a)));
        assertEquals(a, FilterOptimizer.optimize(new OrFilter(new AndFilter(a))));
        assertEquals(a, FilterOptimizer.optimize(new NotFilter(new NotFilter(a))));
        assertEquals(new AndFilter(a, b, a), FilterOptimizer.optimize(new AndFilter(a, new AndFilter(b, all), a)));
        assertEquals(new OrFilter(a, b), FilterOptimizer.optimize(new OrFilter(new OrFilter(a), none, b)));
        assertEquals(none, FilterOptimizer.optimize(new AndFilter(a, new OrFilter(none))));
        assertEquals(all, FilterOptimizer.optimize(new OrFilter(b, new NotFilter(none))));
        assertEquals(none, FilterOptimizer.optimize(new NotFilter(new AndFilter(all))));
        assertEquals(new NotFilter(new AndFilter(a, b)), FilterOptimizer.optimize(new NotFilter(new AndFilter(a, b))));
        // The compiler optimizes a filter text, and the runtime the and of a full pipe's filters.
        assertEquals(a, FILTERS.compile("not not (h:a)"));
        PipeRuntime runtime = new PipeRuntime();
        assertEquals(a, runtime.addOnline("h:a | @take 1", null).filter());
        assertEquals(all, runtime.addOnline("@take 1", null).filter());
        runtime.destroy();
        // DependencyChecker splits by value and drops the catch-all the optimizer folds to none.
        PropertyGroup type = new PropertyGroup(new MapPropertySource(), null, "type");
        assertEquals("{a=*, b=x:1}", new DependencyChecker(type).visit(FILTERS.compile("type:A or (type:b and x:1)")).toString());
        assertEquals("{a=not *, null=*}", new DependencyChecker(type).visit(FILTERS.compile("not type:a")).toString());
        // With known types, an and of patterns that accept none of them never matches.
        assertEquals("{}", new DependencyChecker(type, List.of("a", "b")).visit(FILTERS.compile("type:c* and type:d*")).toString());
    }

    @Test
    void sharedAutomataKeepEveryFiltersMatches() throws PipeException {
        // Terms on one property merge into one automaton; each must still match what it matches alone.
        List<String> terms = List.of("host:web~1", "host:x~1", "host:wab", "host:w*b", "host:*b*", "host:[wa to wf}", "host:b?~1");
        List<String> values = List.of("", "a", "b", "eb", "xb", "ab", "wab", "web", "we", "wb", "web1", "wbe", "xbb", "wcb", "x", "xx");
        FilterRuntime.Default runtime = new FilterRuntime.Default();
        Map<String, List<Object>> got = new LinkedHashMap<>(), expected = new LinkedHashMap<>();
        for (String term : terms) {
            Filter filter = FILTERS.compile(term);
            FilterTester alone = new FilterTester(filter);
            got.put(term, new ArrayList<>());
            expected.put(term, new ArrayList<>());
            runtime.register(term, filter, new ObjectSink.ReverseDefault() {
                @Override
                public void onSingle(Object obj) {
                    got.get(term).add(((Map<?, ?>) obj).get("host"));
                }
            });
            for (String value : values)
                if (alone.accepts(Map.of("host", value))) expected.get(term).add(value);
        }
        for (String value : values) runtime.flow(Map.of("host", value));
        assertEquals(expected, got);
    }

    @Test
    void termSegmentsMatchAsWritten() throws PipeException {
        String[] values = {"web", "we", "webb", "wen", "wbe", "web x", "a:b", "b", "ba", "c", "d", "e"};
        assertEquals("web we webb wen", matchValues("host:web~1", values));
        assertEquals("b ba c", matchValues("host:[b to d}", values));
        assertEquals("ba c d", matchValues("host:{b to d]", values));
        assertEquals("web web x", matchValues("host:{we to webb}", values));
        assertEquals("", matchValues("host:[w to e]", values));
        assertEquals("web x", matchValues("host:web\\ x~0", values));
        assertEquals("a:b", matchValues("host:[a\\:b to a\\:b]", values));
        assertEquals("x", match("a\\:b:x", List.of(Map.of("a:b", "x", "host", "x"), Map.of("a", "x"))));
        // A filter prints in the filter syntax, and the print compiles back to it.
        for (String text : List.of("a\\:b->c:[\"x y\" to *} or host:w\\ b~1", "not (host:\"a b\" and host:w?b*)")) {
            Filter filter = FILTERS.compile(text);
            assertEquals(filter, FILTERS.compile(filter.toString()), filter.toString());
        }
    }

    @Test
    void defaultPropertiesComeFromTheSource() throws PipeException {
        PipeException e = assertThrows(PipeException.class, () -> FILTERS.compile("host:web1 error"));
        assertTrue(e.getMessage().contains("There are no default fields defined"), e.getMessage());
        PropertySource source = new MapPropertySource() {
            @Override
            public List<PropertyGroup> defaultProperties() {
                try {
                    return List.of(new PropertyGroup(this, null, "host"), new PropertyGroup(this, null, "level"));
                } catch (PipeException x) {
                    throw new IllegalStateException(x);
                }
            }
        };
        PipeRuntime runtime = new PipeRuntime(source, new DefaultScheduler());
        List<Object> got = new ArrayList<>();
        runtime.addOnline("error or web2 | @take 10", recorder(got));
        runtime.flowMany(EVENTS);
        runtime.destroy();
        assertEquals(List.of("web1", "web2", "db"), got);
    }
}
