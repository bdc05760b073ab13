/*
 * Runs several compiled per-property automata as one. Each Instance holds one field instance per
 * FinalFieldAutomaton, and all of them share a single LocalListeners. flow offers the input to
 * every field instance in array order, then calls finish once to end the run and returns the run
 * number. repr draws each field automaton as an edge from a shared start node, labelled with its
 * property.
 */
package net.elsaza.pipes.filters;

import net.elsaza.pipes.util.AutomatonRepr;

public class FinalAutomata {

    private final FinalFieldAutomaton[] automata;

    public FinalAutomata(FinalFieldAutomaton[] automata) {
        this.automata = automata;
    }

    public Instance newInstance(LocalListeners listeners) {
        return new Instance(listeners);
    }

    public AutomatonRepr repr(boolean simplify) {
        AutomatonRepr repr = new AutomatonRepr("start");
        repr.addNode("circle", "start", "");
        for (int i = 0; i < automata.length; i++) {
            repr.addEdge("start", "a" + i + "_", automata[i].repr(simplify), automata[i].property().toString());
        }
        return repr;
    }

    public class Instance {
        private final FinalFieldAutomaton.Instance[] instances;
        private final LocalListeners listeners;

        public Instance(LocalListeners listeners) {
            this.listeners = listeners;
            this.instances = new FinalFieldAutomaton.Instance[automata.length];
            for (int i = 0; i < automata.length; i++)
                instances[i] = automata[i].newInstance(listeners);
        }

        public long flow(Object input) {
            for (FinalFieldAutomaton.Instance instance : instances)
                instance.offer(input);
            return listeners.finish();
        }
    }
}
