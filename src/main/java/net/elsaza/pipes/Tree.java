package net.elsaza.pipes;

import java.io.Serializable;

/**
 * The partial result of an aggregation over one flip (or over several, once merged). Each
 * aggregation reads back only the trees its own states and mergers build.
 */
public interface Tree extends Serializable {
}
