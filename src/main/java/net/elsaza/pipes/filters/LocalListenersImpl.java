/*
 * Sends automaton match ids to listeners by position: id n goes to the nth listener added, so ids
 * must follow the order of add calls. finish fires every dispose listener whether or not anything
 * matched, then advances the run counter and returns the run just finished.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.List;

public class LocalListenersImpl implements LocalListeners {

    private final List<FilterListener> listeners = new ArrayList<>();
    private final List<FilterListener> disposeListeners = new ArrayList<>();
    private volatile long run = 1;

    @Override
    public void add(FilterListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addDispose(FilterListener listener) {
        disposeListeners.add(listener);
    }

    @Override
    public void onMatch(int id) {
        // An id past the end of the list makes get throw.
        listeners.get(id).onMatch(run, true);
    }

    @Override
    public long finish() {
        for (int i = 0, size = disposeListeners.size(); i < size; i++) {
            FilterListener listener = disposeListeners.get(i);
            listener.onMatch(run, true);
        }
        // Returns the value before the increment, so the first finish returns 1.
        return run++;
    }
}
