/*
 * Hands out one ArgCompiler per target kind: plain pipes, filtered pipes, expressions, select
 * clauses and filters.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.filters.Filter;

public interface ArgCompilerSelector {
    ArgCompiler<Pipe> pipe();
    ArgCompiler<FilteredPipe> fullPipe();
    ArgCompiler<Object> expression();
    ArgCompiler<SelectClause> select();
    ArgCompiler<Filter> filter();
}
