package net.elsaza.pipes.types;

import java.io.Serializable;

import net.elsaza.pipes.PipeException;

/**
 * The expected type of a parameter or result, which may hold type variables bound by the
 * arguments (see Type.resolver).
 */
public interface TypeResolver extends Serializable {
    /**
     * Checks an argument's type, binding the variables it reaches; throws when it does not fit.
     */
    void update(Type<?> type, ResolverState state) throws PipeException;

    /**
     * The type, with unbound variables taken as OBJECT.
     */
    Type<?> resolve(ResolverState state);

    /**
     * This resolver with its bound variables replaced by their types.
     */
    TypeResolver removeWildcards(ResolverState state);
}
