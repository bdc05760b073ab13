package net.elsaza.pipes;

import java.util.Set;

import net.elsaza.pipes.ast.SourceLocation;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Type;

/**
 * Cursor over the arguments of one call, compiled in a CompilerContext as they are read.
 */
public interface ArgQueue extends ArgGetter<Object> {
    SourceLocation location();

    CompilerContext context();

    Metadata metadata();

    /**
     * A queue over the same arguments and position that compiles them in another context.
     */
    ArgQueue withContext(CompilerContext context);

    /** A queue over the same arguments, starting at the first. */
    ArgQueue copy();

    /** A queue over the same arguments, starting at the current position. */
    ArgQueue copyFromHere();

    /** Fails unless the current source is safe to evaluate. */
    void ensureSafe() throws PipeException;

    /** Reads an optional leading GroupBy, GroupBy.NONE if there is none. */
    GroupBy groupBy() throws PipeException;

    PipeCompiler<FullPipe> compiler();

    /** Number of arguments read so far. */
    int index();

    <T> ArgGetter<T> constantValue(Type<T> exprType) throws PipeException;

    <T> ArgGetter<Expression<T>> expression(Type<T> exprType) throws PipeException;

    <T> ArgGetter<Aggregation<T>> aggregation(Type<T> exprType) throws PipeException;

    <T> ArgGetter<Scalar<T>> scalar(Type<T> exprType) throws PipeException;

    <T> ArgGetter<Scalar<T>> constant(Type<T> exprType) throws PipeException;

    <T, Q extends Expression<T>> ArgGetter<Q> next(Level.Token<T, Q> token) throws PipeException;

    /** Annotations on the next argument, without reading it. */
    Set<String> getNextAnnotations();

    /** Fails if any argument is left unread. */
    void ensureEmpty() throws PipeException;
}
