/*
 * compile.map compiles one source several times, once for each further argument, each time with
 * macros taken from that argument. The source is either a string constant or an AST node. The
 * results are gathered into a row through a .row call. Example: compile.map("x", m1, m2) yields a
 * row of x compiled under m1 and x compiled under m2.
 */
package net.elsaza.pipes.model;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.MacroModule;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;
import net.elsaza.pipes.ast.RawNode;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Documentation;

public class CompileMapFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        return declare(queue, queue.compiler().expression());
    }

    public static <T> T declare(ArgQueue queue, PipeCompiler<T> compiler) throws PipeException {
        String source = queue.constantValue(Type.STRING).getSafe();
        AstNode node = source != null ? compiler.parse(source) : queue.get(AstNode.class);
        List<AstNode> inner = new ArrayList<>();
        // Each remaining argument is one module; with no further arguments the loop never runs and
        // the .row call gets no elements.
        while (queue.hasNext()) {
            MacroModule newModule = MacroModule.fromAstNodes(queue.get(AstNode.class));
            // The compiled result is wrapped in a RawNode, so the final compile of the .row call
            // takes it as it is rather than compiling it again.
            inner.add(new RawNode(compiler.withModule(newModule).compile(node)));
        }

        // The .row call is compiled with the base compiler, without any of the per-argument
        // modules.
        return compiler.compile(new CallNode(queue.location(), ".row", inner));
    }

    @Override
    public String name() {
        return "compile.map";
    }

    @Override
    public String description() {
        return "compile.map(string)";
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp("compile.map", "scalar-compile-map");
    }
}
