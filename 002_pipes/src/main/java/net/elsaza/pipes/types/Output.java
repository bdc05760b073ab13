package net.elsaza.pipes.types;

import java.io.Serializable;
import java.util.Map;

/**
 * A point at which a pipe emits its results.
 */
public interface Output extends Serializable {
    OutputType type();

    /**
     * A plain map describing the output, as the metadata() function shows it.
     */
    Map simple();
}
