package net.elsaza.pipes.filters;

import net.elsaza.pipes.Property;

public interface BuildingAutomata {
    void add(Property property, BuildingAutomaton automaton);

    FinalAutomata freeze();
}
