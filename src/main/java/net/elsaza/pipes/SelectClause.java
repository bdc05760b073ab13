package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.Level;

/**
 * A list of named fields evaluated together into one row.
 */
public interface SelectClause extends Serializable {
    /** The fields of the row it produces. */
    ClauseInfo info();

    /** Number of row slots. */
    int size();

    /** The lowest level among the fields. */
    Level realLevel();

    long ttl();

    long weight();

    /** The row for one object. */
    Object eval(Scope scope, Object obj);

    /** The row for an aggregated tree. */
    Object eval(Scope scope, Tree tree, WindowBounds bounds);

    SelectState newState(int flips);

    SelectMerger newMerger();

    SelectInsertMerger newInsertMerger();

    PropertyVisitor visit(Scope scope, PropertyVisitor visitor);

    /** The fields, one item each. */
    Iterable<?> explode() throws PipeException;
}
