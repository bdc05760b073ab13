/*
 * Turns a reflected Method and its target into CompiledMethod instances by generating bytecode
 * with JiteScript. For each argument count, a class is generated that stores the target and an
 * Expression array. Each eval overload in that class evaluates every expression, casts the result
 * to the parameter's type and invokes the method directly. Generated constructors are cached by
 * argument count. The reflective Method and the cache are transient and rebuilt in getMethod,
 * which compile calls before the cache can run defineClass, since defineClass reads method. A
 * trailing array parameter is filled from all remaining expressions.
 */
package net.elsaza.pipes.modules.method;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.WindowBounds;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import me.qmx.jitescript.CodeBlock;
import me.qmx.jitescript.JiteClass;
import net.elsaza.pipes.model.WindowBoundsImpl;

import static me.qmx.jitescript.CodeBlock.newCodeBlock;
import static me.qmx.jitescript.util.CodegenUtils.*;
import static org.objectweb.asm.Opcodes.*;
import static net.elsaza.pipes.util.Preconditions.checkArgument;

public class FreeMethod implements Serializable {
    /**
     * Incremented for every generated class so that class names stay unique across instances.
     */
    private static final AtomicLong count = new AtomicLong(0);
    private static final long serialVersionUID = 1L;
    /**
     * When true, exceptions caught inside generated eval methods are printed before null is
     * returned.
     */
    public static boolean DEBUG = false;

    /**
     * Transient, so it is null after deserialization and defineClass then falls back to this
     * class's own loader.
     */
    private final transient ClassLoader loader;
    private final Object target;
    private final String name;
    private final Class<?> declared;
    private final Class<?> returnType;
    private final Class<?>[] params;
    private final Class<?> varargs;

    private transient Method method;

    /**
     * Keyed by expression count and holding at most 8 entries; each value is the (Object,
     * Expression[]) constructor of a generated class.
     */
    private transient LoadingCache<Integer, Constructor> cache;

    public FreeMethod(Method method, Object target, ClassLoader loader) {
        this.method = method;
        this.target = target;
        this.loader = loader;
        this.name = method.getName();
        this.returnType = method.getReturnType();
        this.declared = method.getDeclaringClass();
        this.params = method.getParameterTypes();
        method.setAccessible(true);
        // Any final array-typed parameter is treated as varargs; its component type is used to
        // cast each packed element.
        if (params.length > 0 && params[params.length - 1].isArray())
            this.varargs = params[params.length - 1].getComponentType();
        else
            this.varargs = null;
    }

    public Class<?> getDeclaringClass() {
        return declared;
    }

    public String getName() {
        return name;
    }

    public Method getMethod() throws Exception {
        // Created lazily here because the field is transient and is null after deserialization.
        if (cache == null)
            this.cache = CacheBuilder.newBuilder().maximumSize(8).build(new CacheLoader<Integer, Constructor>() {
                @Override
                public Constructor load(Integer key) throws Exception {
                    return defineClass(key).getConstructor(Object.class, Expression[].class);
                }
            });

        if (method == null) {
            //deserialization override
            Method method = declared.getDeclaredMethod(name, params);
            method.setAccessible(true);
            this.method = method;
        }

        return method;
    }

    public CompiledMethod compile(Expression... exprs) throws PipeException {
        try {
            getMethod();
            // getMethod must run first so that both cache and method are set; the generated
            // constructor receives the target and the expressions.
            return (CompiledMethod) cache.get(exprs.length).newInstance(target, exprs);
        } catch (Exception e) {
            throw PipeException.handle(e);
        }
    }

    private Class<?> defineClass(final int length) throws Exception {
        // Generated code returns the call result with areturn and no boxing, so a primitive return
        // type is rejected.
        checkArgument(!method.getReturnType().isPrimitive(), "Method return type must be non-primitive.");
        checkArgument(method.isAccessible());

        // With counter 7, class Math and method max, the name would be method7$Math$max.
        String className = "method" + count.incrementAndGet() + "$" + declared.getSimpleName() + "$" + name;
        JiteClass jiteClass = new JiteClass(className, new String[]{p(CompiledMethod.class)}) {
            {
                defineField("exprs", ACC_PRIVATE | ACC_FINAL, ci(Expression[].class), null);
                defineField("target", ACC_PRIVATE | ACC_FINAL, ci(Object.class), null);
                // Stores argument 1 as target and argument 2 as exprs, matching the constructor
                // signature the cache loader looks up.
                defineMethod("<init>", ACC_PUBLIC, sig(void.class, Object.class, Expression[].class),
                        newCodeBlock()
                                .aload(0)
                                .invokespecial(p(Object.class), "<init>", sig(void.class))
                                .aload(0)
                                .aload(1)
                                .putfield(className, "target", ci(Object.class))
                                .aload(0)
                                .aload(2)
                                .putfield(className, "exprs", ci(Expression[].class))
                                .voidreturn());
                // Scalar form: local slots 1 and 2 hold the scope and the input value.
                defineMethod("eval", ACC_PUBLIC | ACC_FINAL, sig(Object.class, Scope.class, Object.class),
                        methodBody(className, true, length));
                // Aggregate form: local slots 1, 2 and 3 hold the scope, the tree and the window
                // bounds.
                defineMethod("eval", ACC_PUBLIC | ACC_FINAL, sig(Object.class, Scope.class, Tree.class, WindowBounds.class),
                        methodBody(className, false, length));
                defineMethod("toString", ACC_PUBLIC, sig(String.class),
                        newCodeBlock().ldc("<" + declared.getSimpleName() + "." + name + ">").areturn());
            }
        };

        // Each generated class is defined in its own DynamicClassLoader whose parent is the given
        // loader.
        return new DynamicClassLoader(loader != null ? loader : getClass().getClassLoader()).define(jiteClass);
    }

    private CodeBlock methodBody(final String className, final boolean scalar, final int length) throws Exception {
        final CodeBlock code = newCodeBlock();
        // Any Throwable inside the generated eval is caught. The handler prints or pops the
        // exception and returns null, so callers see null rather than an exception.
        return code.trycatch(p(Throwable.class),
                () -> {
                    prepareArgs(code, className, scalar, length);
                    properInvoke(code).areturn();
                },
                () -> {
                    if (DEBUG)
                        code.invokevirtual(p(Throwable.class), "printStackTrace", sig(void.class));
                    else
                        code.pop();
                    code.aconst_null().areturn();
                });
    }

    private CodeBlock properInvoke(CodeBlock code) {
        if (Modifier.isStatic(method.getModifiers()))
            return code.invokestatic(p(declared), name, sig(returnType, params));
        else
            return code.invokevirtual(p(declared), name, sig(returnType, params));
    }


    private CodeBlock prepareArgs(CodeBlock code, String className, boolean scalar, int length) {
        // For instance methods, the stored target is pushed first and cast to the declaring class
        // to serve as the receiver.
        if (!Modifier.isStatic(this.method.getModifiers()))
            code = code.aload(0).getfield(className, "target", ci(Object.class)).checkcast(p(declared));

        // Fixed parameters take exprs[0] onward, one expression each, in order.
        for (int i = 0; i < params.length - (varargs != null ? 1 : 0); i++)
            code = prepareArg(code, className, i, params[i], scalar);

        if (varargs != null) {
            // Array size is length minus the fixed count. For params (String, int[]) and 4
            // expressions, size is 4 - 2 + 1 = 3, filled from exprs[1..3] at indices 0..2.
            code.pushInt(length - params.length + 1);
            code.anewarray(p(varargs));
            for (int i = params.length - 1; i < length; i++) {
                // dup keeps the array reference on the stack after each arraystore, leaving it as
                // the last argument.
                code.dup();
                code.pushInt(i - params.length + 1);
                prepareArg(code, className, i, varargs, scalar);
                code.arraystore();
            }
        }
        return code;
    }

    /**
     * Pushes exprs[i], cast to Scalar or Aggregation, then the scope and the second eval argument.
     * It then calls eval on the expression and casts the result to the parameter type.
     */
    private static CodeBlock prepareArg(CodeBlock code, String className, int i, Class<?> paramType, boolean scalar) {
        code = code
                .aload(0)
                .getfield(className, "exprs", ci(Expression[].class))
                .pushInt(i)
                .aaload()
                .checkcast(scalar ? p(Scalar.class) : p(Aggregation.class))
                .aload(1)
                .aload(2);
        // Aggregates evaluate against the i-th child of the incoming tree, so that tree must be a
        // MethodTree. The bounds must be a WindowBoundsImpl.
        if (!scalar)
            code
                    .checkcast(p(MethodTree.class))
                    .getfield(p(MethodTree.class), "trees", ci(Tree[].class))
                    .pushInt(i)
                    .aaload()
                    .aload(3)
                    .checkcast(p(WindowBoundsImpl.class));

        if (scalar)
            code.invokeinterface(p(Scalar.class), "eval", sig(Object.class, Scope.class, Object.class));
        else
            code.invokeinterface(p(Aggregation.class), "eval", sig(Object.class, Scope.class, Tree.class, WindowBounds.class));

        // A value of the wrong type raises ClassCastException inside the generated try block, so
        // that eval returns null.
        return code.checkcast(p(paramType));
    }

    /**
     * Exists to expose ClassLoader's protected defineClass for the generated bytecode.
     */
    public static class DynamicClassLoader extends ClassLoader {
        public DynamicClassLoader(ClassLoader parent) {
            super(parent);
        }

        public Class<?> define(JiteClass jiteClass) {
            byte[] bytes = jiteClass.toBytes();
            // c converts the internal slash-separated class name into the binary name that
            // defineClass expects.
            return super.defineClass(c(jiteClass.getClassName()), bytes, 0, bytes.length);
        }
    }

}
