/*
 * A full merger of select clauses, narrowed to return a GroupingTree.
 */
package net.elsaza.pipes;

public interface SelectMerger extends FullMerger {
    @Override
    GroupingTree get();
}
