package net.elsaza.pipes.types;

import java.io.Serializable;

/**
 * Describes a window that a pipe aggregates over, as carried in its metadata.
 */
public interface WindowInfo extends Serializable {
}
