/*
 * An insert merger of select clauses, narrowed to return a GroupingTree.
 */
package net.elsaza.pipes;

public interface SelectInsertMerger extends InsertMerger {
    @Override
    GroupingTree get();
}
