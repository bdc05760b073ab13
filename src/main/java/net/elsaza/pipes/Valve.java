package net.elsaza.pipes;

import net.elsaza.pipes.filters.Filter;

/**
 * A pipe instance attached to a runtime under a filter.
 */
public interface Valve {
    Filter filter();

    Pipe pipe();

    PipeInstance instance();

    /** Detaches it from the runtime; true only for the call that detached it. */
    boolean dettach();

    /** Detaches it and destroys its instance; true only for the call that did it. */
    boolean destroy();
}
