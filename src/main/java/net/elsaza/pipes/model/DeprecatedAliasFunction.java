/*
 * Keeps an old function name working: declare compiles each call as a call to the new name with
 * the same argument nodes. Its help entry labels the function deprecated and names the target it
 * now stands for.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;

public class DeprecatedAliasFunction implements Function {
    private final String from;
    private final String to;

    public DeprecatedAliasFunction(String from, String to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public HelpData help() {
        return new HelpData(
                "function",
                from,
                "<deprecated> " + from + "(...)",
                "Deprecated. This function is now just an alias to '" + to + "'.",
                "$deprecated",
                null,
                null,
                null
        );
    }

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        // The new CallNode keeps the original call's location and passes all arguments through
        // unchanged as AST nodes.
        return queue.context().compile(new CallNode(queue.location(), to, queue.array(AstNode.class)));
    }

    @Override
    public String name() {
        return from;
    }

    @Override
    public String description() {
        return from + "(...)";
    }
}
