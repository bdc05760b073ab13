/*
 * @compile works like compile but goes through queue.compiler().pipe(), so the source compiles to
 * a pipe. It reads its arguments in the same way, through CompileFunction.declare.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.util.Documentation;

public class CompilePipeFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        return CompileFunction.declare(queue, queue.compiler().pipe());
    }

    @Override
    public String name() {
        return "@compile";
    }

    @Override
    public String description() {
        return "@compile";
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp("@compile", "pipe-compile");
    }
}
