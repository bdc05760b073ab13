package net.elsaza.pipes;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One key of a sort: a comparable value of each object and a direction.
 */
public interface SortField extends Serializable {
    /** Orders objects by their keys, nulls first, reversed when descending. */
    Comparator<Object> makeComparator(Scope scope);

    PropertyVisitor visit(Scope scope, PropertyVisitor visitor);

    void validate(ValidationContext context) throws PipeException;
}
