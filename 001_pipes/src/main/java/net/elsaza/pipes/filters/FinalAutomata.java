package net.elsaza.pipes.filters;

public interface FinalAutomata {
    Instance newInstance(LocalListeners listeners);

    AutomatonRepr repr(boolean raw);

    interface Instance {
        long flow(Object input);
    }
}
