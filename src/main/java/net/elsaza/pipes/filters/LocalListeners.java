/*
 * Collects the filter listeners for automaton runs: matches arrive by id through
 * AutomatonListener, and finish ends the current run.
 */
package net.elsaza.pipes.filters;

public interface LocalListeners extends AutomatonListener {
    void add(FilterListener listener);
    void addDispose(FilterListener listener);

    long finish();
}
