/*
 * Builds, at run time, a class that calls a target class's public constructor directly instead of
 * through reflection. optimize checks for public (ArgQueue) and (ArgQueue, ResolverState)
 * constructors. It then generates a CompiledConstructor whose two create overloads each call
 * whichever shape exists, defines that class in a fresh DynamicClassLoader and returns an instance
 * of it.
 */
package net.elsaza.pipes.modules.constructor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.PipeException;
import me.qmx.jitescript.CodeBlock;
import me.qmx.jitescript.JiteClass;
import net.elsaza.pipes.types.ResolverState;

import static me.qmx.jitescript.util.CodegenUtils.*;
import static org.objectweb.asm.Opcodes.*;
import static net.elsaza.pipes.util.Preconditions.checkArgument;

public abstract class ConstructorCompiler {
    /**
     * Counter keeps generated class names unique, even for classes sharing a simple name.
     */
    private static final AtomicLong count = new AtomicLong(0);

    public static CompiledConstructor optimize(final Class<?> clazz) throws PipeException {
        try {
            boolean without = testConstructor(clazz, ArgQueue.class);
            boolean with = testConstructor(clazz, ArgQueue.class, ResolverState.class);
            // At least one of the two constructor shapes must exist; the missing one is bridged by
            // the generated code.
            checkArgument(with || without, "Cannot optimize %s: no suitable public constructor", clazz.getName());
            // The instance is made through the no-argument constructor that
            // defineDefaultConstructor adds to the generated class.
            return (CompiledConstructor) defineClass(clazz, with, without).newInstance();
        } catch (Exception e) {
            // Every failure, including a failed checkArgument and code-generation errors, goes
            // through PipeException.handle.
            throw PipeException.handle(e);
        }
    }

    private static boolean testConstructor(Class<?> clazz, Class<?>... args) {
        try {
            Constructor constructor = clazz.getConstructor(args);
            // Both the constructor and its class must be public, because the generated class lives
            // in another loader and calls the constructor directly.
            return ((constructor.getModifiers() & Modifier.PUBLIC) > 0) &&
                    ((constructor.getDeclaringClass().getModifiers() & Modifier.PUBLIC) > 0);
        } catch (NoSuchMethodException ignored) {
            // A missing shape is reported as false rather than thrown, so optimize can decide
            // which shape to bridge.
            return false;
        }
    }

    private static Class<?> defineClass(final Class<?> clazz, final boolean with, final boolean without) throws Exception {
        // Example: the third compiled class for Foo is named "constructor3$Foo".
        String className = "constructor" + count.incrementAndGet() + "$" + clazz.getSimpleName();
        JiteClass jiteClass = new JiteClass(className, new String[]{p(CompiledConstructor.class)}) {
            {

                defineDefaultConstructor();
                // When only the two-argument constructor exists, create(ArgQueue) passes
                // ResolverState.Empty.instance() as the state.
                defineMethod("create", ACC_PUBLIC | ACC_FINAL, sig(Object.class, ArgQueue.class),
                        without ? defaultWithout(clazz) : fallbackToWith(clazz));
                // When only the one-argument constructor exists, create(ArgQueue, ResolverState)
                // drops the state it receives.
                defineMethod("create", ACC_PUBLIC | ACC_FINAL, sig(Object.class, ArgQueue.class, ResolverState.class),
                        with ? defaultWith(clazz) : defaultWithout(clazz));
                defineMethod("toString", ACC_PUBLIC, sig(String.class),
                        CodeBlock.newCodeBlock().ldc("<" + clazz.getSimpleName() + ">").areturn());
            }
        };

        // Parent is the target's loader so the generated code can resolve clazz. Each compiled
        // class gets its own loader.
        return new DynamicClassLoader(clazz.getClassLoader()).define(jiteClass);
    }

    private static CodeBlock fallbackToWith(Class<?> clazz) {
        // After newobj and dup, invokespecial consumes one reference and leaves the initialized
        // object for areturn. Local 1 is the ArgQueue passed to create.
        return CodeBlock.newCodeBlock()
                .newobj(p(clazz))
                .dup()
                .aload(1)
                .invokestatic(p(ResolverState.Empty.class), "instance", sig(ResolverState.class))
                .invokespecial(p(clazz), "<init>", sig(void.class, ArgQueue.class, ResolverState.class))
                .areturn();
    }

    private static CodeBlock defaultWith(Class<?> clazz) {
        // Locals 1 and 2 are the two create arguments, passed straight through to the constructor.
        return CodeBlock.newCodeBlock()
                .newobj(p(clazz))
                .dup()
                .aload(1)
                .aload(2)
                .invokespecial(p(clazz), "<init>", sig(void.class, ArgQueue.class, ResolverState.class))
                .areturn();
    }

    private static CodeBlock defaultWithout(Class<?> clazz) {
        return CodeBlock.newCodeBlock()
                .newobj(p(clazz))
                .dup()
                .aload(1)
                .invokespecial(p(clazz), "<init>", sig(void.class, ArgQueue.class))
                .areturn();
    }

    /**
     * Subclassing exposes the protected defineClass, and a new instance is made for each generated
     * class.
     */
    public static class DynamicClassLoader extends ClassLoader {
        public DynamicClassLoader(ClassLoader parent) {
            super(parent);
        }

        public Class<?> define(JiteClass jiteClass) {
            byte[] bytes = jiteClass.toBytes();
            // JiteClass names use slash form, and c converts the name to the dotted binary name
            // that defineClass expects.
            return super.defineClass(c(jiteClass.getClassName()), bytes, 0, bytes.length);
        }
    }
}
