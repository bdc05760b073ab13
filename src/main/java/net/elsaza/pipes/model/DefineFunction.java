/*
 * Compiles a user definition into a function. At definition time it captures the current module
 * context and reads the name, optional help, parameter list and body from the queue. On each call,
 * declare binds the call's uncompiled argument nodes to the parameter names. It then compiles the
 * body inside the captured module and inside an Arguments context for those bindings. Arguments
 * turns each parameter reference into that argument compiled in the caller's context, and
 * makeModule also exposes each parameter as a zero-argument Parameter function.
 */
package net.elsaza.pipes.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.FunctionContext;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.ListModule;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.ModuleContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;
import net.elsaza.pipes.ast.RawNode;
import net.elsaza.pipes.types.Type;

/**
 * A module's definition <code>["help"] name(a, b) = body</code>. A call compiles the body inside
 * the definition's module, where each parameter stands for the call's argument as written (call
 * by name), compiled where the call is. In a named module the name is prefixed with the module's.
 */
@Export(".define")
@Help(omit = true)
public class DefineFunction implements Function {
    private static final long serialVersionUID = 1L;
    private final String name, help, usage;
    private final ArgumentModifier params;
    private final AstNode body;
    private final ModuleContext module;

    public DefineFunction(ArgQueue queue) throws PipeException {
        // The module is taken where the definition is read, so the body always compiles in it,
        // wherever the call is.
        module = queue.context().moduleContext();
        // The order of reads must match the order of the definition's arguments: name, optional
        // help, parameters, then body.
        String plain = queue.constantValue(Type.STRING).get();
        // Only a named module prefixes the name; in the default module the plain name is used.
        name = module.isDefault() ? plain : ModuleContext.prefixName(module.getName(), plain);
        help = queue.constantValue(Type.STRING).getOptional();
        params = queue.get(ArgumentModifier.class);
        body = queue.get(AstNode.class);
        String list = params.toString();
        // When the parameter list prints as empty, the usage becomes name(), for example f().
        usage = name + (list.isEmpty() ? "()" : list);
    }

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        CompilerContext caller = queue.context();
        // The call's arguments are taken as raw AST nodes, not compiled, and bind maps them to
        // parameter names.
        Arguments arguments = new Arguments(caller, params.bind(Arrays.asList(queue.array(AstNode.class))));
        // The module is entered first and the function context second, so parameter names are
        // resolved on top of the module's scope.
        return caller.insideModule(module).insideFunction(arguments).compile(body);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String description() {
        return usage;
    }

    @Override
    public HelpData help() {
        // Names beginning with "@" are listed as pipes; all other names are listed as functions.
        return new HelpData(name.startsWith("@") ? "pipe" : "function", name, usage, help, null, null, null, null);
    }

    /** The parameters of one call: each compiles its argument in the caller's context. */
    private static class Arguments implements FunctionContext {
        private static final long serialVersionUID = 1L;
        private final CompilerContext caller;
        private final Map<String, AstNode> nodes;

        private Arguments(CompilerContext caller, Map<String, AstNode> nodes) {
            this.caller = caller;
            this.nodes = nodes;
        }

        @Override
        public AstNode resolveProperty(String name, boolean hasArgs, List<AstNode> args) throws PipeException {
            // Returns null for any name that is not one of this call's parameters.
            AstNode node = nodes.get(name);
            if (node == null) return null;
            // The argument is compiled anew, in the caller's context, on each read, so a parameter
            // used twice compiles its argument twice.
            RawNode value = new RawNode(caller.compile(node));
            if (!hasArgs) return value;
            // p[i] on a parameter reads from its value.
            List<AstNode> getArgs = new ArrayList<>(args);
            // The value goes first, so p[1] becomes .get(value, 1).
            getArgs.add(0, value);
            return new CallNode(node.getLocation(), ".get", getArgs);
        }

        /** Each parameter is also a function of no arguments, so <code>@p</code> names a pipe argument. */
        @Override
        public Module makeModule() {
            List<Function> functions = new ArrayList<>();
            // Creates one Parameter for each bound name, so @p can stand for a pipe argument.
            for (Map.Entry<String, AstNode> entry : nodes.entrySet())
                functions.add(new Parameter(entry.getKey(), caller, entry.getValue()));
            return new ListModule(functions);
        }
    }

    private static class Parameter implements Function {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final CompilerContext caller;
        private final AstNode node;

        private Parameter(String name, CompilerContext caller, AstNode node) {
            this.name = name;
            this.caller = caller;
            this.node = node;
        }

        @Override
        public Object declare(ArgQueue args) throws PipeException {
            // The call's own arguments are ignored; it compiles the bound node in the caller's
            // context each time.
            return caller.compile(node);
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String description() {
            return "<parameter " + name + ">";
        }

        @Override
        public HelpData help() {
            return null;
        }
    }
}
