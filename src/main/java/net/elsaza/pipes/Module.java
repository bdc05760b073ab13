/*
 * A serializable group of functions that a compiler takes in through withModule.
 */
package net.elsaza.pipes;

import java.io.Serializable;

public interface Module extends Serializable {
    Iterable<Function> functions();
}
