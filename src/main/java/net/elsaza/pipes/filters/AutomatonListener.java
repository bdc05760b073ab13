/*
 * Callback interface that receives an integer id through onMatch.
 */
package net.elsaza.pipes.filters;

public interface AutomatonListener {
    void onMatch(int id);
}
