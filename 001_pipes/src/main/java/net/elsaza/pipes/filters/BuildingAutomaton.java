package net.elsaza.pipes.filters;

import net.elsaza.pipes.types.Type;

public interface BuildingAutomaton {
    BuildingAutomaton merge(BuildingAutomaton other, int size);

    Type type();

    BuildingAutomaton copy();

    FinalAutomaton freeze();
}
