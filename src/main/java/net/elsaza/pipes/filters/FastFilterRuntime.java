/*
 * Routes objects to sinks whose filters accept them, using one combined automaton for all
 * registered filters. add only records a filter and its sink; update rebuilds the automata and
 * listeners from every pair and replaces instance, so a filter added later takes effect after the
 * next update. During flow, each true result passes the current object to that pair's sink.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.List;

public class FastFilterRuntime {
    private final FilterRegistrar registrar = new FilterRegistrar();
    private final List<FilterPair> pairs = new ArrayList<>();
    private FinalAutomata.Instance instance;
    private Object last;

    public void add(Filter filter, ObjectSink sink) {
        pairs.add(new FilterPair(filter, sink));
    }

    public void update() {
        BuildingAutomata building = new BuildingAutomata();
        LocalListeners localState = new LocalListenersImpl();
        for (FilterPair pair : pairs) {
            pair.register(building);
            pair.register(localState);
        }

        instance = building.freeze().newInstance(localState);
    }

    public void flow(Object obj) {
        // The listeners read last while instance.flow runs; the finally clears it even if flow
        // throws. Until update has run, flow does nothing.
        last = obj;
        try {
            if (instance != null)
                instance.flow(obj);
        } finally {
            last = null;
        }
    }

    private class FilterPair {
        private final Filter filter;
        private final ObjectSink sink;

        public FilterPair(Filter filter, ObjectSink sink) {
            this.filter = filter;
            this.sink = sink;
        }

        public void register(BuildingAutomata automata) {
            registrar.register(filter, automata);
        }

        public void register(LocalListeners listeners) {
            registrar.register(filter, listeners, new FilterListener() {
                @Override
                public void onMatch(long run, boolean value) {
                    if (value)
                        sink.onSingle(last);
                }
            });
        }
    }
}
