/*
 * Exposes EmptyPipe as the @empty pipe, built from the context metadata and any Window arguments.
 */
package net.elsaza.pipes.stateless;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import com.google.common.base.Joiner;
import net.elsaza.pipes.simple.Window;

@Help(key = "pipe-empty")
@Export("@empty")
public class EmptyTruePipe extends EmptyPipe {
    private static final long serialVersionUID = 1L;

    public EmptyTruePipe(ArgQueue args) throws PipeException {
        super(args.context().metadata(), args.array(Window.class));
    }

    @Override
    public String toString() {
        String inner = Joiner.on(", ").join(windows());
        // A space is added only when the joined window text is non-empty, so no windows prints as
        // bare @empty.
        return "@empty" + (inner.length() > 0 ? " " + inner : "");
    }
}
