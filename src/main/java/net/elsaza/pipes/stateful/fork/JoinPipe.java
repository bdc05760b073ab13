/*
 * Builds a fork pipe from a NormalInput, which evaluates the context's timestamp and passes each
 * event to every pipe, and a JoinOutput, which matches the pipes' rows on the given field names.
 * The two flags allow a missing match on the left or right side. The text that toString returns is
 * built once, in the constructor.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

@Export("@join")
@Help(key = "pipe-join", omit = true)
public class JoinPipe extends ForkPipe {
    private static final long serialVersionUID = 1L;
    private final String description;

    public JoinPipe(ArgQueue queue) throws PipeException {
        // Java evaluates arguments from left to right, so the queue is read as the left flag, then
        // the right flag, then the field names, and finally the remaining pipes.
        this(queue.context(), queue.constantValue(Type.BOOLEAN).get(), queue.constantValue(Type.BOOLEAN).get(), getFields(queue), queue.array(Pipe.class));
    }

    private static String[] getFields(ArgQueue queue) throws PipeException {
        List<String> list = new ArrayList<>();
        // Field names are read until getSafe gives null.
        while (queue.hasNext()) {
            String field = queue.constantValue(Type.STRING).getSafe();
            if (field == null)
                break;
            list.add(field);
        }
        return list.toArray(new String[0]);
    }

    public JoinPipe(CompilerContext config, boolean left, boolean right, String[] fields, Pipe... pipes) throws PipeException {
        super(config.metadata(), new NormalInput(config.timestamp()), new JoinOutput(config, left, right, fields, pipes), pipes);
        // For example, left only with fields host gives "[a ljoin on host b]", and no flags with
        // no fields gives "[a join b]".
        String separator = " " + (left ? "l" : "") + (right ? "r" : "") + "join " +
                (fields.length > 0 ? ("on " + Iterables.join(", ", fields) + " ") : "");
        // The separator is placed between every pair of pipes, so three pipes repeat it twice: "[a
        // join on host b join on host c]".
        this.description = "[" + Iterables.join(separator, pipes) + "]";
    }

    @Override
    public String toString() {
        return description;
    }
}
