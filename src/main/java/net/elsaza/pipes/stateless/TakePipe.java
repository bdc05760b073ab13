/*
 * Registers the @take pipe, which reads one constant number and an optional group-by and hands
 * them to SlicePipe as the take count, with the first and third slice arguments null.
 */
package net.elsaza.pipes.stateless;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;

@Export("@take")
@Help(key = "pipe-take")
public class TakePipe extends SlicePipe {
    private static final long serialVersionUID = 1L;
    private final GroupBy group;
    private final Long take;

    public TakePipe(ArgQueue args) throws PipeException {
        this(
                args.context(),
                args.groupBy(),
                makeLong(args.constantValue(Type.NUMBER).get())
        );
    }

    public TakePipe(CompilerContext config, GroupBy group, Long take) throws PipeException {
        super(config, group, null, take, null);
        this.group = group;
        this.take = take;
    }

    @Override
    public String toString(boolean parens) {
        // The group is appended only when it has entries, so a take of 5 with no groups prints
        // just 5 after @take.
        return toString(parens, "@take", take + (group.size() > 0 ? (" " + group) : ""));
    }
}
