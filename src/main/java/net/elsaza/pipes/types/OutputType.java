package net.elsaza.pipes.types;

/**
 * When a pipe emits: after every item, or on a time period.
 */
public enum OutputType {
    ITEM,
    TIMED
}
