/*
 * Holds the argument AST nodes of one call after ExplosionHelper.explode has expanded them against
 * the compile context, and hands out ArgQueueImpl cursors over them. Each queue() starts a fresh
 * cursor at the first argument, so the same arguments can be read more than once. A null context
 * is replaced by a new default CompilerContextImpl before expansion, so the stored context is
 * never null.
 */
package net.elsaza.pipes.modules;

import java.util.Arrays;
import java.util.List;

import net.elsaza.pipes.CallArgs;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.util.Iterables;

public class CallArgsImpl implements CallArgs {
    private final AstNode node;
    private final List<AstNode> args;
    private final CompilerContext config;

    public CallArgsImpl(CompilerContext config, AstNode... args) throws PipeException {
        this(null, config, args);
    }

    public CallArgsImpl(CompilerContext config, List<AstNode> args) throws PipeException {
        this(null, config, args);
    }

    public CallArgsImpl(AstNode node, CompilerContext config, AstNode... args) throws PipeException {
        // The array is viewed as a list and then expanded by the main constructor.
        this(node, config, Arrays.asList(args));
    }

    /** Create new argument list.
     * @param config {@link CompilerContext} where the specified nodes will be compiled.
     * @param args AST nodes of the arguments.
     * @throws PipeException when the expansion fails.
     */
    public CallArgsImpl(AstNode node, CompilerContext config, List<AstNode> args) throws PipeException {
        this.node = node;
        // The default must be in place before explode runs, because the expansion uses this
        // context.
        this.config = config != null ? config : new CompilerContextImpl();
        this.args = ExplosionHelper.explode(this.config, args);
    }

    @Override
    public ArgQueueImpl queue() {
        // Each queue gets a new cursor at position 0 over the expanded list.
        return new ArgQueueImpl(node, config, args);
    }

    @Override
    public String toString() {
        return Iterables.join(", ", args);
    }

    @Override
    public String toString(String name) {
        return name + "(" + toString() + ")";
    }
}
