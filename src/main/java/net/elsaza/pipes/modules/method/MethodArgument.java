/*
 * Models one parameter of a reflected method and turns queued call arguments into compiled
 * expressions, checking each one's type. The constructor puts the parameter into one of three
 * modes. A Cacheable class is built by a compiled constructor. An injected parameter is compiled
 * from the annotation's expression text. Any other parameter reads the next expression from the
 * queue. Callers run resolveExpressions once per parameter, in order, sharing one args list, one
 * reprs list and one ResolverState, so type bindings made by earlier parameters constrain later
 * ones. A failed type check becomes a PipeException naming the argument position, the expected
 * type and the actual type.
 */
package net.elsaza.pipes.modules.method;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Inject;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.MacroModule;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.Typed;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.WithType;
import com.google.common.base.Strings;
import com.google.common.math.IntMath;
import net.elsaza.pipes.modules.ArgQueueImpl;
import net.elsaza.pipes.modules.constructor.CompiledConstructor;
import net.elsaza.pipes.modules.constructor.ConstructorCompiler;
import net.elsaza.pipes.types.DirectTypeResolver;
import net.elsaza.pipes.types.MultiTypeResolver;
import net.elsaza.pipes.types.ResolverState;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.TypeContravariance;
import net.elsaza.pipes.types.TypeResolver;
import net.elsaza.pipes.util.Iterables;

public class MethodArgument implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * True only when the parameter is the last one and is an array; the element type then replaces
     * the array type for checking.
     */
    private final boolean varargs;
    private final String inject;
    /**
     * Parameter class when it implements Cacheable, otherwise null; non-null selects the
     * constructor path in resolveSingle.
     */
    private final Class<?> cached;
    /**
     * Combined resolvers applied in a repeating cycle to varargs arguments; a non-varargs
     * parameter uses only the first.
     */
    private final List<TypeResolver> types;
    /**
     * Transient, so it is lost on serialization; initConstructor rebuilds it lazily before each
     * use.
     */
    private transient CompiledConstructor constructor;

    public MethodArgument(Class<?> clazz, Annotation[] annotations, boolean isLast) throws PipeException {
        boolean varargs = false;
        Class<?> cached = null;
        List<TypeResolver> plainTypes = new ArrayList<>();
        List<TypeResolver> withTypes = new ArrayList<>();
        List<TypeResolver> typeParams = new ArrayList<>();
        List<TypeResolver> typedTypes = new ArrayList<>();
        String inject = null;

        // An array that is not the last parameter keeps its array type and takes a single
        // argument.
        if (isLast && clazz.isArray()) {
            clazz = clazz.getComponentType();
            varargs = true;
        }

        // A TypeParam or Typed annotation gives one resolver per string value; if Inject appears
        // more than once, the last one wins.
        for (Annotation annotation : annotations) {
            if (annotation instanceof WithType)
                withTypes.add(Type.resolver(((WithType)annotation).value()));
            if (annotation instanceof TypeParam)
                for (String s : ((TypeParam)annotation).value())
                    typeParams.add(toResolver(s, ((TypeParam)annotation).enforce()));
            if (annotation instanceof Typed)
                for (String s : ((Typed)annotation).value())
                    typedTypes.add(Type.resolver(s));
            if (annotation instanceof Inject)
                inject = ((Inject)annotation).value();
        }

        // Cacheable parameters get no plain resolver, so their checked type comes from the created
        // instance.
        if (Cacheable.class.isAssignableFrom(clazz)) {
            cached = clazz;
        } else {
            plainTypes.add(DirectTypeResolver.create(inject == null ? Type.inferFromClassExact(clazz) : Type.inferFromClass(clazz)));
        }

        this.varargs = varargs;
        this.inject = inject;
        this.cached = cached;
        // Merges the four lists position by position into the cycle stored in types.
        this.types = resolveResolvers(plainTypes, withTypes, typeParams, typedTypes);

        initConstructor();
    }

    private void initConstructor() throws PipeException {
        if (cached != null && constructor == null)
            constructor = ConstructorCompiler.optimize(cached);
    }

    public void resolveExpressions(ArgQueue queue, ResolverState state, List<Expression> args, List<String> reprs) throws PipeException {
        // In varargs mode, each pass of the while loop runs every resolver in turn; with two
        // resolvers, arguments are taken in pairs.
        if (!varargs)
            resolveSingle(queue, state, args, reprs, types.get(0));
        else
            while (queue.hasNext())
                for (TypeResolver resolver : types)
                    resolveSingle(queue, state, args, reprs, resolver);
    }

    private void resolveSingle(ArgQueue queue, ResolverState state, List<Expression> args, List<String> reprs, TypeResolver resolver) throws PipeException {
        // Recorded before anything is consumed, so the error message reports the argument's
        // one-based position as index + 1.
        int index = queue.index();
        Expression<?> expr = null;
        Type type;
        String repr;

        if (cached != null) {
            Object cacheable = createCachedInstance(queue, state);
            String cacheableRepr = cacheable != null ? cacheable.toString() : null;

            expr = new Literal(Type.OBJECT, cacheable);
            // Only TypedCacheable instances give a specific type; every other instance is checked
            // as OBJECT.
            type = cacheable instanceof TypedCacheable ? ((TypedCacheable)cacheable).type() : Type.OBJECT;
            repr = cacheableRepr;
        } else if (inject != null) {
            // The inject text is compiled with a macro module over the expressions already
            // collected for earlier parameters.
            expr = queue.compiler()
                    .expression()
                    .withModule(new MacroModule(args.toArray()))
                    .compileToQueue(inject)
                    .expression(Type.OBJECT)
                    .get();
            type = expr.type();
            repr = null;
        } else {
            expr = queue.expression(Type.OBJECT).get();
            type = expr.type();
            repr = String.valueOf(expr);
        }

        // update checks the type against the resolver and records bindings in state; the error
        // shows the expected type with its wildcards resolved against the current state.
        try {
            resolver.update(type, state);
        } catch (Exception e) {
            TypeResolver simple = TypeContravariance.simplify(resolver.removeWildcards(state));
            throw new PipeException(ArgQueueImpl.makeExceptionMsg(index + 1, expr,
                    "'" + simple.toString() + "'",
                    "'" + type.name() + "'") + " (" + e.getMessage() + ")");
        }

        args.add(expr);
        // Injected arguments, and cacheables whose text is null or empty, add no entry to reprs,
        // so they stay out of the function's representation.
        if (!Strings.isNullOrEmpty(repr))
            reprs.add(repr);
    }

    private Object createCachedInstance(ArgQueue queue, ResolverState state) throws PipeException {
        initConstructor();

        try {
            return constructor.create(queue, state);
        } catch (Exception e) {
            throw PipeException.handle(e);
        }
    }

    @SafeVarargs
    private final List<TypeResolver> resolveResolvers(List<TypeResolver>... resolvers) {
        int total = lcm(resolvers);
        List<TypeResolver> answer = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            List<TypeResolver> list = new ArrayList<>();
            for (List<TypeResolver> resolver : resolvers)
                if (resolver.size() != 0)
                    list.add(resolver.get(i % resolver.size()));
            answer.add(new MultiTypeResolver(list));
        }

        return answer;
    }

    /**
     * Least common multiple of all sizes, with empty lists counted as 1; sizes 1, 1, 2 and 3 give
     * 6, and 2 and 2 give 2. The result is never below 1.
     */
    private int lcm(List<TypeResolver>[] resolvers) {
        int total = 1;
        int gcd = 1;
        for (List<TypeResolver> resolver : resolvers) {
            int size = Math.max(1, resolver.size());
            // Dividing before multiplying keeps the value smaller; for example, total 6 and size 4
            // give gcd 2, then 6 / 2 * 4 = 12.
            gcd = IntMath.gcd(total, size);
            total = total / gcd * size;
        }
        return total;
    }

    private TypeResolver toResolver(String name, boolean enforce) throws PipeException {
        // The enforce flag only picks the prefix put before the name.
        return Type.resolver((enforce ? "!" : "$") + name);
    }

    public String usageRepr() {
        // Returns null for injected and cacheable parameters. One resolver prints as "<x>";
        // several print as "(<x>, <y>)", with "..." added for varargs.
        if (inject != null || cached != null)
            return null;

        if (types.size() == 1)
            return varargsDots(Iterables.join(", ", types.stream().map(x -> "<" + x + ">").collect(Collectors.toList())));
        return varargsDots("(" + Iterables.join(", ", types.stream().map(x -> "<" + x + ">").collect(Collectors.toList())) + ")");
    }

    private String varargsDots(String s) {
        return varargs ? s + "..." : s;
    }

    @Override
    public String toString() {
        // Used to build MethodFunction's description; it names the mode rather than a type for
        // injected and cacheable parameters.
        if (inject != null)
            return varargsDots("<injected " + inject + ">");
        if (cached != null)
            return varargsDots("<cached>");
        if (types.size() == 1)
            return varargsDots(Iterables.join(", ", types));
        return varargsDots("(" + Iterables.join(", ", types) + ")");
    }

}
