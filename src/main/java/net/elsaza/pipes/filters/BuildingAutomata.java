/*
 * Collects automata per PropertyGroup, merging each into a single automaton for that property,
 * then freezes them all. add numbers automata in the order they are added, across all properties,
 * and shifts every value an added automaton produces by that number, so build(0) on the third add
 * produces 2. freeze keeps the order in which properties were first added.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.PropertyGroup;
import net.elsaza.pipes.types.Type;

/** This class is not thread-safe. */
public class BuildingAutomata {
    private final List<BuildingFieldAutomaton> automata;
    private volatile int size = 0;

    public BuildingAutomata() {
        automata = new ArrayList<>();
    }

    public void add(PropertyGroup property, BuildingAutomaton automaton) {
        BuildingFieldAutomaton merged = find(property);
        if (merged == null) {
            automata.add(merged = new BuildingFieldAutomaton(property));
        }
        merged.merge(automaton, size++);
    }

    /**
     * Linear scan using PropertyGroup.equals; the first field automaton that was created for an
     * equal property is returned.
     */
    private BuildingFieldAutomaton find(PropertyGroup property) {
        for (BuildingFieldAutomaton automaton : automata)
            if (automaton.sameProperty(property)) return automaton;
        return null;
    }

    public BuildingAutomaton.Builder newAutomaton(Type type) {
        return new BuildingAutomaton.Builder(type);
    }

    public FinalAutomata freeze() {
        FinalFieldAutomaton[] automata = new FinalFieldAutomaton[this.automata.size()];
        for (int i = 0; i < this.automata.size(); i++) {
            automata[i] = this.automata.get(i).freeze();
        }

        return new FinalAutomata(automata);
    }
}
