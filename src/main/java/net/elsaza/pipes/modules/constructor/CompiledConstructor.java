/*
 * Builds an object from an ArgQueue, optionally with a ResolverState; ConstructorModule obtains
 * instances from ConstructorCompiler.optimize.
 */
package net.elsaza.pipes.modules.constructor;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.ResolverState;

public interface CompiledConstructor {
    Object create(ArgQueue args) throws PipeException;
    Object create(ArgQueue args, ResolverState resolver) throws PipeException;
}
