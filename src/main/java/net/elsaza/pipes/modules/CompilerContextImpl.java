/*
 * Compiles AST nodes into function results, property lookups, raw values or literals, choosing by
 * node kind. It also carries the scope a compilation needs: property names, function set, filter,
 * function-argument and module contexts, and an optional parent. Fields are final, and each
 * insideX, newSource or addModule method builds a new context that copies every field except the
 * one it replaces. compile goes through a per-instance cache keyed by the node with its
 * annotations stripped. Calls are resolved through the function set, with the current module as an
 * import. A property node first tries function-argument substitution, then the '.property'
 * function, then '.hat'.
 */
package net.elsaza.pipes.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.FilterContext;
import net.elsaza.pipes.FunctionContext;
import net.elsaza.pipes.FunctionContextList;
import net.elsaza.pipes.HelpCollection;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.MapPropertySource;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.ModuleContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.PropertyGroup;
import net.elsaza.pipes.PropertyReplacer;
import net.elsaza.pipes.PropertySource;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;
import net.elsaza.pipes.ast.LiteralNode;
import net.elsaza.pipes.ast.PropertyNode;
import net.elsaza.pipes.ast.RawNode;
import net.elsaza.pipes.ast.SourceLocation;
import net.elsaza.pipes.model.FunctionArgument;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.util.PipeCache;

public class CompilerContextImpl implements CompilerContext {
    private static final long serialVersionUID = 1L;

    /**
     * Built once when the class loads, and shared by every context created without its own
     * function set.
     */
    private final static FunctionSet DEFAULT_SET = defaultSet();

    private final CompilerContext parent;
    private final PropertySource defaultNames, names;
    private final FunctionSet functions;
    private final FilterContext filterContext;
    private final FunctionContextList functionContext;
    private final ModuleContext moduleContext;
    /**
     * Created per instance with uncachedCompile as its loader, so each derived context starts with
     * its own empty cache.
     */
    private final PipeCache<AstNode, Object> compileCache = new PipeCache<>(1 << 12, this::uncachedCompile);

    public CompilerContextImpl() {
        this(new MapPropertySource());
    }

    public CompilerContextImpl(PropertySource names) {
        this(names, null);
    }

    public CompilerContextImpl(PropertySource names, FunctionSet functions) {
        this(null, null, names, functions, null, null, null);
    }

    private CompilerContextImpl(CompilerContext parent, PropertySource defaultNames, PropertySource names, FunctionSet functions, FilterContext filterContext, FunctionContextList functionContext, ModuleContext moduleContext) {
        // With no separate defaults, the given names are the template from which newSource and
        // newChildSource derive later property sources.
        if (defaultNames == null) defaultNames = names;
        if (functions == null) functions = DEFAULT_SET;
        // names must not be null, since its metadata seeds the function-argument context.
        if (functionContext == null) functionContext = new FunctionContextList(names.metadata());
        if (moduleContext == null) moduleContext = new ModuleContext();
        this.parent = parent;
        this.functions = functions;
        this.defaultNames = defaultNames;
        this.names = names;
        this.filterContext = filterContext;
        this.functionContext = functionContext;
        this.moduleContext = moduleContext;
    }

    public static FunctionSet defaultSet() {
        FunctionSet declarers = new FunctionSet();
        declarers.addModule(StandardModule.instance());
        return declarers;
    }

    public static CompilerContext createIfNeeded(PropertySource source) {
        // An existing CompilerContext is reused rather than wrapped; null gets a fresh default
        // context.
        if (source == null) return new CompilerContextImpl();
        return (source instanceof CompilerContext) ? (CompilerContext) source : new CompilerContextImpl(source);
    }

    @Override
    public FunctionContext functionContext() {
        return functionContext.getContext();
    }

    @Override
    public ModuleContext moduleContext() {
        return moduleContext;
    }

    @Override
    public Object compile(AstNode node) throws PipeException {
        // Annotations are stripped first, so the cache is looked up with the stripped node.
        node = FunctionArgument.filterAnnotations(node);
        return compileCache.get(node);
    }

    private Object uncachedCompile(AstNode node) throws PipeException {
        if (node instanceof CallNode) {
            CallNode call = (CallNode) node;
            return resolveFunction(node, call.getLocation(), call.getName(), call.getArgs());
        } else if (node instanceof PropertyNode) {
            return resolveProperty((PropertyNode) node);
        } else if (node instanceof RawNode) {
            // A raw node's value is returned as is, without compilation.
            return ((RawNode) node).getValue();
        } else if (node instanceof LiteralNode) {
            LiteralNode literal = ((LiteralNode) node);
            return new Literal(literal.getType(), literal.getValue());
        } else {
            // Any node kind not handled above cannot be compiled.
            throw new PipeException("Unknown node type: %s", node);
        }
    }

    private Object resolveFunction(AstNode node, SourceLocation location, String name, List<AstNode> args) throws PipeException {
        try {
            List<String> imports = new ArrayList<>();
            // The module name is added as an import only when compiling outside the default
            // module.
            if (!moduleContext.isDefault()) imports.add(moduleContext.getName());
            // The arguments carry this context, so they are compiled in the same scope as the
            // call.
            return functions.create(imports, name, new CallArgsImpl(node, this, args));
        } catch (PipeException e) {
            // Failures from function creation are tagged with the call's source location.
            throw e.maybeAddSource(location);
        }
    }

    private Object resolveProperty(PropertyNode node) throws PipeException {
        try {
            try {
                // Only a bare name can be replaced by a function argument; a result found there is
                // compiled in its place.
                if (node.getTarget() == null && node.getName() != null) {
                    AstNode other = functionContext.getContext().resolveProperty(node.getName(), node.hasArgs(), node.getArgs());
                    if (other != null)
                        return compile(other);
                }

                // Encodes the lookup as '.property' arguments: target (possibly null), the name as
                // a string literal, a boolean for whether arguments follow, then those arguments.
                List<AstNode> innerArgs = new ArrayList<>();
                innerArgs.add(node.getTarget());
                innerArgs.add(LiteralNode.newString(node.getName()));
                innerArgs.add(LiteralNode.newBoolean(node.hasArgs()));
                innerArgs.addAll(node.getArgs());
                return resolveFunction(node, node.getLocation(), ".property", innerArgs);
            } catch (PipeException e) {
                // A property with an explicit target gets no '.hat' retry.
                if (node.getTarget() != null) throw e;

                // The first error is kept, so a '.hat' failure still reports why the plain lookup
                // failed.
                PipeException saved = e;
                try {
                    // Retries the bare name as the single argument to '.hat', rebuilt as a
                    // PropertyNode with no target.
                    return resolveFunction(node, node.getLocation(), ".hat", Collections.<AstNode>singletonList(new PropertyNode(node.getLocation(), null, node.getName(), node.hasArgs(), node.getArgs())));
                } catch (PipeException e1) {
                    throw saved;
                }
            }
        } catch (PipeException e) {
            throw e.maybeAddSource(node.getLocation());
        }
    }

    @Override
    public CompilerContext getParentSource() throws PipeException {
        // Only contexts made by newChildSource have a parent.
        if (parent == null)
            throw new PipeException("Unable to find parent context for ^hat operator");
        return parent;
    }

    public CompilerContext optimize() {
        return new CompilerContextImpl(parent, defaultNames, names, functions.optimize(), filterContext, functionContext, moduleContext);
    }

    @Override
    public CompilerContext insideModule(ModuleContext moduleContext) {
        return new CompilerContextImpl(parent, defaultNames, names, functions, filterContext, functionContext, moduleContext);
    }

    @Override
    public CompilerContext insideFunction(FunctionContext arguments) throws PipeException {
        // Nests the function-argument context, then adds the arguments' module through addModule,
        // which builds yet another context.
        return new CompilerContextImpl(parent, defaultNames, names, functions, filterContext, functionContext.insideFunction(arguments), moduleContext).addModule(arguments.makeModule());
    }

    @Override
    public FilterContext filterContext() {
        return filterContext;
    }

    @Override
    public CompilerContext insideFilter(FilterContext filterContext) {
        return new CompilerContextImpl(parent, defaultNames, names, functions, filterContext, functionContext, moduleContext);
    }

    @Override
    public List<PropertyGroup> defaultProperties() {
        // Inside a child source, the default properties are one placeholder of the source type,
        // not those of the names.
        if (parent != null)
            return Collections.singletonList(new PropertyGroup(new PlaceholderProperty(names.metadata().type())));
        return names.defaultProperties();
    }

    @Override
    public Property property() throws PipeException {
        if (parent != null)
            return new PlaceholderProperty(metadata().type());
        return names.property();
    }

    @Override
    public Property property(String name) throws PipeException {
        return names.property(name);
    }

    @Override
    public String toString() {
        return "<context>";
    }

    @Override
    public Metadata metadata() {
        return names.metadata();
    }

    @Override
    public CompilerContext addModule(Module module) {
        // Copied so that this context's function set stays unchanged.
        FunctionSet newDeclarers = this.functions.copy();
        newDeclarers.addModule(module);
        return new CompilerContextImpl(parent, defaultNames, names, newDeclarers, filterContext, functionContext, moduleContext);
    }

    @Override
    public CompilerContext newSource(Metadata metadata) throws PipeException {
        // Keeps the same parent, unlike newChildSource, which makes this context the parent.
        return new CompilerContextImpl(parent, defaultNames, makeNames(metadata), functions, filterContext, functionContext.makeChild(metadata), moduleContext);
    }

    @Override
    public CompilerContext newChildSource(Metadata metadata) throws PipeException {
        return new CompilerContextImpl(this, defaultNames, makeNames(metadata), functions, filterContext, functionContext.makeChild(metadata), moduleContext);
    }

    private PropertySource makeNames(Metadata metadata) throws PipeException {
        // Derived from defaultNames rather than the current names, so chained sources all come
        // from the same template.
        return defaultNames.newSource(metadata);
    }

    @Override
    public Property<Double> timestamp() throws PipeException {
        return names.timestamp();
    }

    @Override
    public PropertyReplacer makeReplacer() {
        return names.makeReplacer();
    }

    @Override
    public HelpCollection help() {
        return functions.help();
    }
}
