/*
 * compile(...) turns source text into a compiled result. When no string constant is given, the
 * next argument is taken as an AST node instead. Any further AST arguments become a macro module
 * that is in scope only for this compilation. The static declare is shared with
 * CompilePipeFunction, which passes a pipe compiler where this class passes an expression
 * compiler.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.MacroModule;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Documentation;

public class CompileFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        return declare(queue, queue.compiler().expression());
    }

    public static <T> T declare(ArgQueue queue, PipeCompiler<T> compiler) throws PipeException {
        String source = queue.constantValue(Type.STRING).getSafe();
        // A string constant is parsed into a node; otherwise the next argument must already be an
        // AST node.
        AstNode node = source != null ? compiler.parse(source) : queue.get(AstNode.class);
        // All remaining arguments form the module, and withModule applies it only to this compile
        // call.
        MacroModule newModule = MacroModule.fromAstNodes(queue.array(AstNode.class));
        return compiler.withModule(newModule).compile(node);
    }

    @Override
    public String name() {
        return "compile";
    }

    @Override
    public String description() {
        return "compile(string)";
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp("compile", "scalar-compile");
    }
}
