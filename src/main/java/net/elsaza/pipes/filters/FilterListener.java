/*
 * Callback that receives a run number and a filter's boolean result.
 */
package net.elsaza.pipes.filters;

public interface FilterListener {
    void onMatch(long run, boolean value);
}
