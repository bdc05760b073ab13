/*
 * Walks a Filter tree in two separate ways. The first walk appends each TermFilter's segments to
 * an automaton builder and adds the built automaton to BuildingAutomata under the term's property
 * group; And, Or and Not only recurse there, so their logic plays no part in that set. The second
 * walk wires listeners: each term adds a TermListener to LocalListeners, and reports flow upward
 * through Not, Or and And listeners to the caller's listener. Every listener compares run numbers
 * and starts at 0, so reports pass only for runs above 0 that keep increasing.
 */
package net.elsaza.pipes.filters;

public class FilterRegistrar {
    public void register(Filter filter, BuildingAutomata automata) {
        if (filter instanceof AndFilter)
            registerAnd((AndFilter) filter, automata);
        else if (filter instanceof OrFilter)
            registerOr((OrFilter) filter, automata);
        else if (filter instanceof NotFilter)
            registerNot((NotFilter) filter, automata);
        else if (filter instanceof TermFilter)
            registerAutomaton((TermFilter) filter, automata);
        else
            throw new IllegalArgumentException("Unknown filter type " + filter);
    }

    public void registerNot(NotFilter filter, BuildingAutomata automata) {
        register(filter.filter(), automata);
    }

    public void registerOr(OrFilter filter, BuildingAutomata automata) {
        for (Filter child : filter.filters()) {
            register(child, automata);
        }
    }

    public void registerAnd(AndFilter filter, BuildingAutomata automata) {
        for (Filter child : filter.filters()) {
            register(child, automata);
        }
    }

    /**
     * Creates the automaton for the property group's type, appends every segment in order, then
     * builds it with argument 0.
     */
    public void registerAutomaton(TermFilter filter, BuildingAutomata automata) {
        BuildingAutomaton.Builder builder = automata.newAutomaton(filter.property().type());
        builder = registerSegments(filter.segments(), builder);
        automata.add(filter.property(), builder.build(0));
    }

    /**
     * Each segment method returns the builder to use next, so the result is reassigned rather than
     * assuming the same builder changes in place.
     */
    public BuildingAutomaton.Builder registerSegments(Iterable<Segment> segments, BuildingAutomaton.Builder builder) {
        for (Segment segment : segments) {
            builder = registerSegment(segment, builder);
        }
        return builder;
    }

    /**
     * Dispatches on the kind of segment. Star maps to zeroOrMore and Question to any, while
     * Literal, Fuzzy and Range map to the builder step of the same name with the segment's values.
     */
    public BuildingAutomaton.Builder registerSegment(Segment segment, BuildingAutomaton.Builder builder) {
        if (segment instanceof Segment.Literal)
            return registerLiteral(builder, (Segment.Literal) segment);
        if (segment instanceof Segment.Fuzzy)
            return registerFuzzy(builder, (Segment.Fuzzy) segment);
        if (segment instanceof Segment.Range)
            return registerRange(builder, (Segment.Range) segment);
        if (segment instanceof Segment.Question)
            return registerQuestion(builder, (Segment.Question) segment);
        if (segment instanceof Segment.Star)
            return registerStar(builder, (Segment.Star) segment);
        throw new IllegalArgumentException("Unknown segment type " + segment);
    }

    public BuildingAutomaton.Builder registerStar(BuildingAutomaton.Builder builder, Segment.Star segment) {
        return builder.zeroOrMore();
    }

    public BuildingAutomaton.Builder registerQuestion(BuildingAutomaton.Builder builder, Segment.Question segment) {
        return builder.any();
    }

    public BuildingAutomaton.Builder registerRange(BuildingAutomaton.Builder builder, Segment.Range segment) {
        return builder.range(segment.lower(), segment.upper(), segment.includesLower(), segment.includesUpper());
    }

    public BuildingAutomaton.Builder registerFuzzy(BuildingAutomaton.Builder builder, Segment.Fuzzy segment) {
        return builder.fuzzy(segment.value(), segment.maxEdits());
    }

    public BuildingAutomaton.Builder registerLiteral(BuildingAutomaton.Builder builder, Segment.Literal segment) {
        return builder.literal(segment.value());
    }

    public void register(Filter filter, LocalListeners listeners, FilterListener listener) {
        if (filter instanceof AndFilter)
            registerAnd((AndFilter) filter, listeners, listener);
        else if (filter instanceof OrFilter)
            registerOr((OrFilter) filter, listeners, listener);
        else if (filter instanceof NotFilter)
            registerNot((NotFilter) filter, listeners, listener);
        else if (filter instanceof TermFilter)
            registerAutomaton((TermFilter) filter, listeners, listener);
        else
            throw new IllegalArgumentException("Unknown filter type " + filter);
    }

    /**
     * The term filter is not read here; only a TermListener around the parent listener is added.
     */
    public void registerAutomaton(TermFilter filter, LocalListeners listeners, FilterListener listener) {
        listeners.add(new TermListener(listener));
    }

    /**
     * Forwards a term's first report in each run and drops a repeat or an older run. Run 0 is also
     * dropped, because lastRun starts at 0.
     */
    public static class TermListener implements FilterListener {
        public final FilterListener listener;
        public long lastRun;

        public TermListener(FilterListener listener) {
            this.listener = listener;
            this.lastRun = 0;
        }

        @Override
        public void onMatch(long run, boolean value) {
            if (run <= lastRun) return;
            this.lastRun = run;
            listener.onMatch(run, value);
        }
    }

    /**
     * The child reports into a NotListener, which passes the inverted value of its first report
     * per run to the parent. A Negate around that NotListener is also added through addDispose.
     */
    public void registerNot(NotFilter filter, LocalListeners listeners, FilterListener listener) {
        NotListener myListener = new NotListener(listener);
        register(filter.filter(), listeners, myListener);
        listeners.addDispose(new Negate(myListener));
    }

    /**
     * Passes every report on inverted, with no run check.
     */
    public class Negate implements FilterListener {
        public final FilterListener listener;

        public Negate(FilterListener listener) {
            this.listener = listener;
        }

        @Override
        public void onMatch(long run, boolean value) {
            listener.onMatch(run, !value);
        }
    }

    public class NotListener implements FilterListener {
        public final FilterListener listener;
        public long lastRun;

        public NotListener(FilterListener listener) {
            this.listener = listener;
            this.lastRun = 0;
        }

        @Override
        public void onMatch(long run, boolean value) {
            if (lastRun < run) {
                listener.onMatch(run, !value);
                lastRun = run;
            }
        }
    }

    /**
     * All children share one OrListener, so the first true from any child in a run reaches the
     * parent once. False reports are never forwarded.
     */
    public void registerOr(OrFilter filter, LocalListeners listeners, FilterListener listener) {
        OrListener myListener = new OrListener(listener);
        for (Filter child : filter.filters()) {
            register(child, listeners, myListener);
        }
    }

    public static class OrListener implements FilterListener {
        public final FilterListener listener;
        public long lastRun;

        public OrListener(FilterListener listener) {
            this.listener = listener;
            this.lastRun = 0;
        }

        @Override
        public void onMatch(long run, boolean value) {
            if (lastRun < run && value) {
                listener.onMatch(run, true);
                lastRun = run;
            }
        }
    }

    /**
     * All children share one AndListener that expects one true report per child in each run. An
     * empty And instead adds an AndListener expecting 1 through addDispose, with no children to
     * feed it.
     */
    public void registerAnd(AndFilter filter, LocalListeners listeners, FilterListener listener) {
        if (filter.isEmpty()) listeners.addDispose(new AndListener(listener, 1));
        else {
            AndListener myListener = new AndListener(listener, filter.filters().size());
            for (Filter child : filter.filters()) {
                register(child, listeners, myListener);
            }
        }
    }

    public static class AndListener implements FilterListener {
        public final FilterListener listener;
        public final int expected;
        public int count;
        public long countRun;

        public AndListener(FilterListener listener, int expected) {
            this.listener = listener;
            this.expected = expected;
            this.countRun = 0;
            this.count = 0;
        }

        @Override
        public void onMatch(long run, boolean value) {
            // A higher run resets the count. Example: with expected 2, run 5 reports true, false,
            // true; the count goes 1, 1, 2, and the parent gets true on the third report. A report
            // for run 6 starts again from 0.
            if (countRun < run) {
                count = 0;
                countRun = run;
            }

            // The test is for equality, so a run fires at most once even if more true reports
            // arrive.
            if (value && ++count == expected) {
                listener.onMatch(run, true);
            }
        }
    }
}
