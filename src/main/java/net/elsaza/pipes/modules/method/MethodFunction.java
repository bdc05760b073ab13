/*
 * Wraps a public reflected Java method as a named pipeline function. The constructor reads the
 * method's annotations into several parts: a return-type resolver, a level (SCALAR with
 * DoNotOptimize, CONSTANT without), an optional representation template, help data, and one
 * MethodArgument per parameter. declare runs those arguments in parameter order over a single
 * ArgQueue, sharing a resolver state seeded from argTypes, so bindings made by earlier arguments
 * shape later ones and the return type. It then checks the queue has no arguments left and builds
 * a MethodExpression. create makes one function for each exported name of a method.
 */
package net.elsaza.pipes.modules.method;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.DoNotOptimize;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Representation;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.Typed;
import net.elsaza.pipes.WithType;
import net.elsaza.pipes.types.DirectTypeResolver;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.MultiTypeResolver;
import net.elsaza.pipes.types.ResolverState;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.TypeContravariance;
import net.elsaza.pipes.types.TypeResolver;
import net.elsaza.pipes.util.Documentation;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.Preconditions;

public class MethodFunction implements Function {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final FreeMethod method;
    private final boolean instance;
    private final Level level;
    private final Representation repr;
    private final TypeResolver returnTypeResolver;
    private final Help help;
    private final String description;
    private final Map<String, Type<?>> argTypes;
    private final List<MethodArgument> arguments;

    public MethodFunction(String name, Method method, Object target) throws PipeException {
        this(name, method, target, null, null);
    }

    public MethodFunction(String name, Method method, Object target, ClassLoader loader, Map<String, Type<?>> argTypes) throws PipeException {
        Preconditions.checkNotNull(method, "must have method");
        Preconditions.checkNotNull(name, "must have name");
        // Both the method and its declaring class must be public, or construction fails with the
        // formatted message.
        PipeException.check(Modifier.isPublic(method.getModifiers()) && Modifier.isPublic(method.getDeclaringClass().getModifiers()),
                "Must be a public method inside a public static class: %s.%s",
                method.getDeclaringClass().getName(), method.getName());

        this.name = name;
        this.method = new FreeMethod(method, target, loader);
        // A null map becomes an empty one; declare copies it, so every call starts from the same
        // bindings.
        this.argTypes = argTypes != null ? argTypes : new HashMap<>();
        this.instance = !Modifier.isStatic(method.getModifiers());
        this.level = method.getAnnotation(DoNotOptimize.class) != null ? Level.SCALAR : Level.CONSTANT;
        this.help = method.getAnnotation(Help.class);
        this.returnTypeResolver = decideReturnTypeParam(method);
        this.repr = method.getAnnotation(Representation.class);
        this.arguments = makeArguments(method);
        this.description = makeDescription();
    }

    private List<MethodArgument> makeArguments(Method method) throws PipeException {
        List<MethodArgument> arguments = new ArrayList<>();
        Annotation[][] annotations = method.getParameterAnnotations();
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            // Only the last parameter is flagged, so only it can become varargs.
            arguments.add(new MethodArgument(parameter.getType(), annotations[i], i + 1 == parameters.length));
        }
        return arguments;
    }

    public static List<MethodFunction> create(Method method, Object target, ClassLoader loader, Map<String, Type<?>> argTypes) throws PipeException {
        Export annotation = method.getAnnotation(Export.class);
        // Methods without Export give no functions; an Export with no names uses the method's own
        // name.
        if (annotation == null)
            return Collections.emptyList();

        String[] names = annotation.value();
        if (names.length == 0)
            names = new String[] { method.getName() };

        List<MethodFunction> functions = new ArrayList<>();
        for (String name : names)
            functions.add(new MethodFunction(name, method, target, loader, argTypes));
        return functions;
    }

    /**
     * Resolvers come from WithType, from each Typed value and from the first TypeParam value
     * prefixed with "$", and finally from the exact return class, all merged into one.
     */
    private TypeResolver decideReturnTypeParam(Method method) throws PipeException {
        List<TypeResolver> resolvers = new ArrayList<>();
        if (method.isAnnotationPresent(WithType.class))
            resolvers.add(Type.resolver(method.getAnnotation(WithType.class).value()));
        if (method.isAnnotationPresent(Typed.class))
            for (String s : method.getAnnotation(Typed.class).value())
                resolvers.add(Type.resolver(s));
        if (method.isAnnotationPresent(TypeParam.class)) {
            String[] value = method.getAnnotation(TypeParam.class).value();
            if (value.length > 0)
                resolvers.add(Type.resolver("$" + value[0]));
        }
        resolvers.add(DirectTypeResolver.create(Type.inferFromClassExact(method.getReturnType())));

        return new MultiTypeResolver(resolvers);
    }

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        // A fresh copy per call keeps bindings from one declaration out of the next.
        ResolverState.Map map = new ResolverState.Map(new HashMap<>(argTypes));
        List<Expression> args = new ArrayList<>();
        List<String> repr = new ArrayList<>();

        for (MethodArgument argument : arguments)
            argument.resolveExpressions(queue, map, args, repr);

        // Decided only after all arguments are resolved, so type variables bound by them take
        // effect.
        Type<?> type = decideReturnType(map);
        // Checked after every parameter has taken its arguments, so a varargs parameter has
        // already emptied the queue.
        queue.ensureEmpty();
        return new MethodExpression<>(decideRepr(repr), type, level, method, args.toArray(new Expression[0]));
    }

    private Type<?> decideReturnType(ResolverState state) throws PipeException {
        return TypeContravariance.simplify(returnTypeResolver.removeWildcards(state)).resolve(state);
    }

    private String decideRepr(List<String> args) {
        // The template receives the collected reprs as format arguments; "%s + %s" with reprs a
        // and b gives "a + b". Without a template the result is name(a, b).
        if (repr != null)
            return String.format(null, repr.value(), Iterables.toArray(args, Object.class));
        return name + "(" + Iterables.join(", ", args)  + ")";
    }
    
    @Override
    public String description() {
        return description;
    }

    private String makeDescription() {
        List<Object> reprs = new ArrayList<>();
        for (MethodArgument argument : arguments)
            reprs.add(argument.toString());
        // Uses "#" for instance methods and "." for static ones, as in Cls#run(...) or
        // Cls.run(...).
        return method.getDeclaringClass().getSimpleName() + (instance ? "#" : ".") + method.getName() + "(" + Iterables.join(", ", reprs)  + ")";
    }

    public String makeDefaultUsage(String name) {
        List<Object> reprs = new ArrayList<>();
        for (MethodArgument argument : arguments)
            reprs.add(argument.usageRepr());
        TypeResolver simplifiedReturn = TypeContravariance.simplify(returnTypeResolver);
        // Yields text such as name(<T>, <U>...) → <R>, using the simplified return resolver
        // without any bindings.
        return name + "(" + Iterables.join(", ", reprs)  + ") → <" + simplifiedReturn + ">";
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public HelpData help() {
        // A default HelpData built from the generated usage is passed along with the method's Help
        // annotation, which may be null.
        return Documentation.current().makeHelp(name, help, new HelpData("function", name, makeDefaultUsage(name), null, null, null, null, null));
    }

}
