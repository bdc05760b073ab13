package net.elsaza.pipes;

/**
 * Accumulates the events of an aggregation. flip() hands over what was gathered as a tree and
 * starts the next period.
 */
public interface State {
    void yield(Scope parent, Object obj);

    Tree flip();
}
