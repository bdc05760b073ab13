package net.elsaza.pipes;

/**
 * An expression over many events: states gather events into trees, mergers combine trees, and
 * eval turns a tree into the value.
 */
public interface Aggregation<T> extends Expression<T> {
    /**
     * @param flips how many flips already happened before this state was created
     */
    State newState(int flips);

    FullMerger newMerger();

    InsertMerger newInsertMerger();

    T eval(Scope parent, Tree tree, WindowBounds bounds);
}
