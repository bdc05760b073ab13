package net.elsaza.pipes;

/**
 * A value that its producer goes on changing; copy() gives a snapshot that is safe to keep.
 */
public interface UnsafeObject {
    Object copy();
}
