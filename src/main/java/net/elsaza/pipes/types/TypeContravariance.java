package net.elsaza.pipes.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Reduces combined resolvers to the ones that say something: a fixed type is dropped when another
 * resolver of the group, taken with its variables unbound, gives a type assignable to it (object
 * next to a variable, seq next to seq(number) or seq($a)), and repeats are dropped.
 */
public abstract class TypeContravariance {

    public static TypeResolver simplify(TypeResolver resolver) {
        if (!(resolver instanceof MultiTypeResolver))
            return resolver;
        List<TypeResolver> all = new ArrayList<>();
        flatten(resolver, all);
        List<TypeResolver> kept = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (TypeResolver r : all)
            if (!dominated(r, all) && !seen.contains(r.toString())) {
                kept.add(r);
                seen.add(r.toString());
            }
        return kept.size() == 1 ? kept.get(0) : new MultiTypeResolver(kept);
    }

    private static void flatten(TypeResolver resolver, List<TypeResolver> list) {
        if (resolver instanceof MultiTypeResolver)
            for (TypeResolver r : ((MultiTypeResolver) resolver).resolvers())
                flatten(r, list);
        else
            list.add(resolver);
    }

    private static boolean dominated(TypeResolver resolver, List<TypeResolver> all) {
        if (!(resolver instanceof DirectTypeResolver)) return false;
        Type<?> type = resolver.resolve(ResolverState.Empty.instance());
        for (TypeResolver other : all) {
            Type<?> otherType = other.resolve(ResolverState.Empty.instance());
            if (other != resolver && otherType.isAssignableTo(type)
                    && (!otherType.equals(type) || !(other instanceof DirectTypeResolver)))
                return true;
        }
        return false;
    }
}
