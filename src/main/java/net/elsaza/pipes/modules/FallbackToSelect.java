/*
 * A fallback that ignores the caller's arguments and compiles the stored select text with the
 * queue's compiler, returning the resulting SelectClauseImpl as the default clause.
 */
package net.elsaza.pipes.modules;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.model.SelectClauseImpl;

public class FallbackToSelect implements Fallback<SelectClause> {
    private final String expr;

    public FallbackToSelect(String expr) {
        this.expr = expr;
    }

    @Override
    public SelectClause create(ArgQueue queue) throws PipeException {
        return queue.compiler().select().compileToQueue(expr).get(SelectClauseImpl.class);
    }
}
