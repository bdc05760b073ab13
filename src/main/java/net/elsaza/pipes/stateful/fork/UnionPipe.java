/*
 * Builds a fork pipe from a NormalInput, which evaluates the context's timestamp and passes each
 * event to every pipe, and a UnionOutput, which concatenates the pipes' outputs. The description
 * is fixed at construction, for example "[a union b]".
 */
package net.elsaza.pipes.stateful.fork;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.util.Iterables;

@Export("@union")
@Help(key = "pipe-union", omit = true)
public class UnionPipe extends ForkPipe {
    private static final long serialVersionUID = 1L;
    private final String description;

    public UnionPipe(ArgQueue queue) throws PipeException {
        // All remaining arguments are read as pipes, and UnionOutput throws when the array is
        // empty.
        this(queue.context(), queue.array(Pipe.class));
    }

    public UnionPipe(CompilerContext context, Pipe... pipes) throws PipeException {
        // The input evaluates the context's timestamp and feeds each event to all pipes.
        super(context.metadata(),
                new NormalInput(context.timestamp()),
                new UnionOutput(context.metadata(), pipes), pipes);
        this.description = "[" + Iterables.join(" union ", pipes) + "]";
    }

    @Override
    public String toString() {
        return description;
    }
}
