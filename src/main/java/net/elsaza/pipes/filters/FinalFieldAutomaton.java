/*
 * Pairs a PropertyGroup with a FinalAutomaton. An Instance evaluates the property on each input
 * and feeds every value it emits through one reused automaton instance, which reports matches to
 * the shared LocalListeners. repr and property() expose the pair for drawing.
 */
package net.elsaza.pipes.filters;

import net.elsaza.pipes.PropertyGroup;
import net.elsaza.pipes.util.AutomatonRepr;

public class FinalFieldAutomaton {

    private final PropertyGroup property;
    private final FinalAutomaton automaton;

    public FinalFieldAutomaton(PropertyGroup property, FinalAutomaton automaton) {
        this.property = property;
        this.automaton = automaton;
    }

    public Instance newInstance(LocalListeners listeners) {
        return new Instance(listeners);
    }

    public PropertyGroup property() {
        return property;
    }

    public AutomatonRepr repr(boolean simplify) {
        return automaton.repr(simplify);
    }

    public class Instance {
        private final MyObjectSink sink;

        public Instance(LocalListeners listeners) {
            this.sink = new MyObjectSink(automaton.newInstance(), listeners);
        }

        public void offer(Object input) {
            property.evalRaw(null, input, sink);
        }

        private class MyObjectSink extends ObjectSink.ReverseDefault {
            private final FinalAutomaton.Instance instance;
            private final LocalListeners listeners;

            public MyObjectSink(FinalAutomaton.Instance automatonInstance, LocalListeners listeners) {
                this.instance = automatonInstance;
                this.listeners = listeners;
            }

            /**
             * Each emitted value is a separate automaton run, so a property that emits several
             * values can report the same id more than once.
             */
            @Override
            public void onSingle(Object obj) {
                instance.offer(obj, listeners);
            }
        }
    }
}
