/*
 * Tests values against a sequence of segments without a runtime. The segments are registered into
 * one builder for the given type (STRING by default), built with id 0, frozen, and run through a
 * single instance that every accepts call reuses. accepts clears a flag, offers the value and
 * reports whether any id was produced at the end of the input.
 */
package net.elsaza.pipes.filters;

import net.elsaza.pipes.types.Type;

public class SegmentsTester {

    private final FinalAutomaton.Instance automaton;
    private final MyAutomatonListener listener;

    public SegmentsTester(Iterable<Segment> segments) {
        this(segments, Type.STRING);
    }

    public SegmentsTester(Iterable<Segment> segments, Type type) {
        FilterRegistrar registrar = new FilterRegistrar();
        BuildingAutomaton.Builder builder = new BuildingAutomaton.Builder(type);
        registrar.registerSegments(segments, builder);
        this.automaton = builder.build(0).freeze().newInstance();
        this.listener = new MyAutomatonListener();
    }

    public boolean accepts(Object value) {
        listener.value = false;
        automaton.offer(value, listener);
        return listener.value;
    }

    private static class MyAutomatonListener implements AutomatonListener {
        /**
         * Reset to false before each check; any onMatch call sets it to true.
         */
        private boolean value = false;

        @Override
        public void onMatch(int id) {
            value = true;
        }
    }
}
