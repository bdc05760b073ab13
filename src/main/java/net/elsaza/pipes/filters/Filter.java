package net.elsaza.pipes.filters;

import java.io.Serializable;

/**
 * A condition on events: terms on properties joined by and, or and not. Filters are immutable;
 * FilterRegistrar compiles them into automata, and toString prints them in the filter syntax.
 */
public interface Filter extends Serializable {
}
