/*
 * Registers the @skip pipe, which reads one constant number and an optional group-by and hands
 * them to SlicePipe as the skip count, with the other two slice arguments null.
 */
package net.elsaza.pipes.stateless;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;

@Export("@skip")
@Help(key = "pipe-skip")
public class SkipPipe extends SlicePipe {
    private static final long serialVersionUID = 1L;
    private final GroupBy group;
    private final Long skip;

    public SkipPipe(ArgQueue args) throws PipeException {
        this(
                args.context(),
                args.groupBy(),
                makeLong(args.constantValue(Type.NUMBER).get())
        );
    }

    public SkipPipe(CompilerContext config, GroupBy group, Long skip) throws PipeException {
        super(config, group, skip, null, null);
        this.group = group;
        this.skip = skip;
    }

    @Override
    public String toString(boolean parens) {
        // The group is appended only when it has entries, so a skip of 3 with no groups prints
        // just 3 after @skip.
        return toString(parens, "@skip", skip + (group.size() > 0 ? (" " + group) : ""));
    }
}
