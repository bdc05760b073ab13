package net.elsaza.pipes;

import java.io.Serializable;

/**
 * A parameter class of an exported method that is built from the call's arguments once, at
 * compile time, by its public constructor; its toString is the text of the arguments it took.
 */
public interface Cacheable extends Serializable {
}
