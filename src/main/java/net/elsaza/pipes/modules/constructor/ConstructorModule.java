/*
 * Exposes a class that has a public constructor taking an ArgQueue as one or more named pipe
 * functions. The module constructor first checks that a compiled constructor can be built, then
 * creates one function per name. Names come from an override name or else from the class's @Export
 * values. Each function builds its own compiled constructor lazily on first declare, calls create,
 * and then requires the argument queue to be fully consumed. Help for every function comes from
 * the class's @Help annotation, which is held by the enclosing module.
 */
package net.elsaza.pipes.modules.constructor;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.util.Classes;
import net.elsaza.pipes.util.Documentation;

public class ConstructorModule implements Module {
    private static final long serialVersionUID = 1L;

    private final Help help;
    private final List<Function> functions;
    private final String repr;
    private final String overrideName;

    public ConstructorModule(Class<?> clazz) throws PipeException {
        this(null, clazz);
    }

    public ConstructorModule(String name, Class<?> clazz) throws PipeException {
        // This runs before any field is set, so a class without a usable ArgQueue constructor
        // fails here rather than producing a module whose functions fail later.
        makeConstructor(clazz); //to sanity-check if it's possible or throw error
        this.overrideName = name;
        this.help = clazz.getAnnotation(Help.class);
        // Must come after overrideName is assigned, because getNames reads it to choose between
        // the single override name and the @Export names.
        this.functions = makeFunctions(clazz);
        this.repr = "constructor of " + clazz.getName();
    }

    private static CompiledConstructor makeConstructor(Class<?> clazz) throws PipeException {
        try {
            // Throws NoSuchMethodException when there is no public ArgQueue constructor; the catch
            // converts it through PipeException.handle.
            clazz.getConstructor(ArgQueue.class);
            return ConstructorCompiler.optimize(clazz);
        } catch (Exception e) {
            throw PipeException.handle(e);
        }
    }

    private ArrayList<Function> makeFunctions(Class<?> clazz) throws PipeException {
        ArrayList<Function> list = new ArrayList<Function>();
        for (String name : getNames(clazz))
            list.add(new MyFunction(name, clazz));
        return list;
    }

    private String[] getNames(Class<?> clazz) throws PipeException {
        if (overrideName != null)
            return new String[] { overrideName };

        Export annotation = clazz.getAnnotation(Export.class);
        if (annotation != null && annotation.value().length != 0)
            return annotation.value();

        throw new PipeException("Class %s must define @Export annotation with at least one valid name", clazz);
    }

    @Override
    public Iterable<Function> functions() {
        return functions;
    }

    @Override
    public String toString() {
        return repr;
    }

    private class MyFunction implements Function {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final Class<?> clazz;
        private final String description;

        /**
         * Transient, so after deserialization it is null and getConstructor rebuilds it from
         * clazz.
         */
        private transient CompiledConstructor constructor;

        public MyFunction(String name, Class<?> clazz) throws PipeException {
            this.name = name;
            this.clazz = clazz;
            this.description = Classes.toStringClass(clazz);
        }

        private CompiledConstructor getConstructor() throws PipeException {
            if (constructor == null)
                constructor = makeConstructor(clazz);
            return constructor;
        }

        @Override
        public Object declare(ArgQueue args) throws PipeException {
            try {
                Object obj = getConstructor().create(args);
                // Leftover arguments that create did not consume make the declaration fail instead
                // of being silently ignored.
                args.ensureEmpty();
                return obj;
            } catch (Throwable e) {
                throw PipeException.handle(e);
            }
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String description() {
            return description;
        }

        @Override
        public HelpData help() {
            return Documentation.current().makeHelp(name(), help, HelpData.EMPTY);
        }
    }
}
