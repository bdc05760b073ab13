/*
 * A Pipe that also exposes its filter, a mapper, and the same pipe without the filter.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.filters.Filter;

public interface FilteredPipe extends Pipe {
    FilteredPipe mapper();

    Filter filter();

    Pipe unfiltered();
}
