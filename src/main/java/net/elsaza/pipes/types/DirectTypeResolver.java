/*
 * Always resolves to the one type it was created with. update only checks that an argument's type
 * fits it, and the resolver state is never used.
 */
package net.elsaza.pipes.types;

import net.elsaza.pipes.PipeException;

/**
 * A fixed type, which accepts arguments of compatible types.
 */
public class DirectTypeResolver implements TypeResolver {
    private static final long serialVersionUID = 1L;
    private final Type<?> type;

    private DirectTypeResolver(Type<?> type) {
        this.type = type;
    }

    public static DirectTypeResolver create(Type<?> type) {
        return new DirectTypeResolver(type);
    }

    @Override
    public void update(Type<?> type, ResolverState state) throws PipeException {
        // On a mismatch the query fails with a message naming both types.
        if (!Type.compatible(type, this.type))
            throw new PipeException("'%s' is not compatible with '%s'", type, this.type);
    }

    @Override
    public Type<?> resolve(ResolverState state) {
        return type;
    }

    @Override
    public TypeResolver removeWildcards(ResolverState state) {
        // With no wildcards to remove, the resolver returns itself.
        return this;
    }

    @Override
    public String toString() {
        return type.displayName();
    }
}
