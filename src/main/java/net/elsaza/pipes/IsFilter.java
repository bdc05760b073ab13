package net.elsaza.pipes;

import net.elsaza.pipes.filters.Filter;

/**
 * A compiled value that stands for a filter; filter literals pass its filter through.
 */
public interface IsFilter {
    Filter filter() throws PipeException;
}
