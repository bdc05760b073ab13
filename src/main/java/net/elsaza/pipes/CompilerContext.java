package net.elsaza.pipes;

import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.types.Metadata;

/**
 * A property source that also compiles AST nodes, resolving calls through its functions. Contexts
 * are immutable: every insideX, addModule and newSource returns a new one.
 */
public interface CompilerContext extends PropertySource {
    Object compile(AstNode node) throws PipeException;

    FunctionContext functionContext();

    ModuleContext moduleContext();

    /** Null outside a filter. */
    FilterContext filterContext();

    /** The context ^hat compiles in. */
    CompilerContext getParentSource() throws PipeException;

    CompilerContext insideModule(ModuleContext moduleContext);

    CompilerContext insideFunction(FunctionContext arguments) throws PipeException;

    CompilerContext insideFilter(FilterContext filterContext);

    CompilerContext addModule(Module module);

    /** A source for other data, with the same parent. */
    @Override
    CompilerContext newSource(Metadata metadata) throws PipeException;

    /** A source nested in this one, which becomes its parent. */
    CompilerContext newChildSource(Metadata metadata) throws PipeException;

    HelpCollection help();
}
