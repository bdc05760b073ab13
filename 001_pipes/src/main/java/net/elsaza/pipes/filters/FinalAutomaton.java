package net.elsaza.pipes.filters;

public interface FinalAutomaton {
    Instance newInstance();

    AutomatonRepr repr(boolean mutable);

    interface Instance {
        void offer(Object input, AutomatonListener listener);
    }
}
