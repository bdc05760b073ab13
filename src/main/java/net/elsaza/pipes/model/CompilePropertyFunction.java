/*
 * property(...) builds a PropertyNode and compiles it with the expression compiler. It accepts two
 * argument forms: a string name alone, or a parent node followed by a name. An optional boolean
 * constant that follows, when TRUE, selects a PropertyNode form that also takes all remaining
 * arguments as AST nodes.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.PropertyNode;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Documentation;

public class CompilePropertyFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        return declare(queue, queue.compiler().expression());
    }

    public static <T> T declare(ArgQueue queue, PipeCompiler<T> compiler) throws PipeException {
        AstNode parent = null;

        // A missing string constant here means the first argument is the parent node; the name
        // must then follow, read with get rather than getSafe.
        String property = queue.constantValue(Type.STRING).getSafe();
        if (property == null) {
            parent = queue.get(AstNode.class);
            property = queue.constantValue(Type.STRING).get();
        }

        // A missing or false flag falls through to the plain PropertyNode with only a parent and a
        // name.
        if (Boolean.TRUE.equals(queue.constantValue(Type.BOOLEAN).getOptional())) {
            return compiler.compile(new PropertyNode(queue.location(), parent, property, true, queue.array(AstNode.class)));
        }

        return compiler.compile(new PropertyNode(queue.location(), parent, property));
    }

    @Override
    public String name() {
        return "property";
    }

    @Override
    public String description() {
        return "property(string)";
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp("property", "scalar-property");
    }
}
