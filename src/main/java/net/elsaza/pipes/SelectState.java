package net.elsaza.pipes;

/**
 * State of a select clause; flip gives a GroupingTree.
 */
public interface SelectState extends State {
}
