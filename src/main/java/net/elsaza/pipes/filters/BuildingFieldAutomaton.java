/*
 * Pairs one PropertyGroup with the automaton built up for it. The automaton starts empty with the
 * property's type, so every merged automaton must have that type. merge passes the offset through
 * unchanged.
 */
package net.elsaza.pipes.filters;

import net.elsaza.pipes.PropertyGroup;

public class BuildingFieldAutomaton {
    private final PropertyGroup property;
    private final BuildingAutomaton automaton;

    public BuildingFieldAutomaton(PropertyGroup property) {
        this.property = property;
        this.automaton = new BuildingAutomaton(property.type());
    }

    public void merge(BuildingAutomaton other, int offset) {
        this.automaton.merge(other, offset);
    }

    public boolean sameProperty(PropertyGroup property) {
        return this.property.equals(property);
    }

    public FinalFieldAutomaton freeze() {
        return new FinalFieldAutomaton(this.property, this.automaton.freeze());
    }
}
