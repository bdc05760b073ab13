/*
 * Evaluates one filter against single objects through a frozen automaton. The constructor
 * registers the filter with the automata and with a listener that stores each result in answer.
 * accepts clears answer, flows the object and returns the last value reported.
 */
package net.elsaza.pipes.filters;

public class FastFilterTester {
    private final FinalAutomata automata;
    private final FinalAutomata.Instance instance;
    private boolean answer = false;

    public FastFilterTester(Filter filter) {
        BuildingAutomata building = new BuildingAutomata();
        LocalListeners localState = new LocalListenersImpl();
        FilterRegistrar registrar = new FilterRegistrar();

        registrar.register(filter, building);
        registrar.register(filter, localState, (run, value) -> answer = value);
        this.automata = building.freeze();

        this.instance = automata.newInstance(localState);
    }

    public boolean accepts(Object obj) {
        answer = false;
        instance.flow(obj);
        return answer;
    }
}
