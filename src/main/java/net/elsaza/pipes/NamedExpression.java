package net.elsaza.pipes;

import java.util.List;

import net.elsaza.pipes.types.FieldInfo;

/**
 * An expression with a field name. An expanded one fills one slot per field of its row value.
 */
@SuppressWarnings("rawtypes")
public interface NamedExpression extends Scalar {
    String originalName();

    boolean expand();

    /** The fields it fills. */
    List<FieldInfo> info();

    /** Number of slots it fills. */
    int size();

    /** The same expression, expanded. */
    NamedExpression makeExpanded() throws PipeException;

    /** Fails if it expands a value whose type is not a row. */
    void validateExpansionOfRawTypes() throws PipeException;

    /** Writes its value for obj from slot index on; returns the next free slot. */
    int evalUnsafe(Scope scope, Object obj, UnsafeRow row, int index);

    /** Writes its aggregated value from slot index on; returns the next free slot. */
    int evalUnsafe(Scope scope, Tree tree, WindowBounds bounds, UnsafeRow row, int index);
}
