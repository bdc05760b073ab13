package net.elsaza.pipes.types;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.util.Iterables;

/**
 * Several resolvers that must all hold; the type is the most specific of theirs.
 */
public class MultiTypeResolver implements TypeResolver {
    private static final long serialVersionUID = 1L;
    private final List<TypeResolver> resolvers;

    public MultiTypeResolver(List<TypeResolver> resolvers) {
        this.resolvers = new ArrayList<>(resolvers);
    }

    List<TypeResolver> resolvers() {
        return resolvers;
    }

    /**
     * An argument less specific than a fixed type of the group (object where a seq is declared)
     * reaches the other resolvers as that fixed type, which its values will have.
     */
    @Override
    public void update(Type<?> type, ResolverState state) throws PipeException {
        Type<?> refined = type;
        for (TypeResolver resolver : resolvers)
            if (resolver instanceof DirectTypeResolver && (refined == null || resolver.resolve(state).isAssignableTo(refined)
                    && Type.compatible(refined, resolver.resolve(state))))
                refined = resolver.resolve(state);
        for (TypeResolver resolver : resolvers)
            resolver.update(refined, state);
    }

    /**
     * Each type replaces the one so far when it is assignable to it, so ties keep the first.
     */
    @Override
    public Type<?> resolve(ResolverState state) {
        Type<?> best = null;
        for (TypeResolver resolver : resolvers) {
            Type<?> type = resolver.resolve(state);
            if (best == null || type.isAssignableTo(best) && !best.isAssignableTo(type))
                best = type;
        }
        return best != null ? best : Type.OBJECT;
    }

    @Override
    public TypeResolver removeWildcards(ResolverState state) {
        List<TypeResolver> list = new ArrayList<>();
        for (TypeResolver resolver : resolvers)
            list.add(resolver.removeWildcards(state));
        return new MultiTypeResolver(list);
    }

    @Override
    public String toString() {
        return Iterables.join(" & ", resolvers);
    }
}
