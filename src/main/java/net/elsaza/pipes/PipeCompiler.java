package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.filters.Filter;

/**
 * Parses and compiles source text into T in a CompilerContext. Each switch of strategy or context
 * returns a new compiler.
 */
public interface PipeCompiler<T> extends Serializable {
    AstNode parse(String code) throws PipeException;

    T compile(String code) throws PipeException;

    T compile(AstNode node) throws PipeException;

    /** A queue over the parsed codes, to read them as arguments. */
    ArgQueue compileToQueue(String... codes) throws PipeException;

    ArgQueue compileToQueue(AstNode... nodes) throws PipeException;

    PipeCompiler<FullPipe> full();

    PipeCompiler<Pipe> pipe();

    PipeCompiler<Object> expression();

    PipeCompiler<SelectClause> select();

    PipeCompiler<Filter> filter();

    PipeCompiler<Module> module();

    PipeCompiler<HelpCollection> moduleHelp();

    /** The help of every function this compiler's context knows. */
    HelpCollection help();

    PipeCompiler<T> insideModule(ModuleContext moduleContext);

    PipeCompiler<T> withModule(Module module);

    PipeCompiler<T> withSource(PropertySource source);

    PipeCompiler<T> withContext(CompilerContext context);
}
