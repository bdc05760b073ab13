/*
 * Registers the @unsafe pipe, an EmptyPipe built from the context metadata with withSafe(true),
 * which reports split() as true and prints as bare @unsafe.
 */
package net.elsaza.pipes.stateless;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;

@Export("@unsafe")
@Help(key = "pipe-unsafe")
public class UnsafePipe extends EmptyPipe {
    private static final long serialVersionUID = 1L;

    public UnsafePipe(ArgQueue args) {
        super(args.context().metadata().withSafe(true));
    }

    @Override
    public boolean split() {
        return true;
    }

    @Override
    public String toString(boolean parens) {
        return "@unsafe";
    }
}
