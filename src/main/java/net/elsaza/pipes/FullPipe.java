package net.elsaza.pipes;

import net.elsaza.pipes.filters.Filter;

/**
 * A pipe with the filter that picks its events. The runtime registers the unfiltered pipe under
 * the filter.
 */
public interface FullPipe extends Pipe {
    Filter filter();

    Pipe unfiltered();
}
