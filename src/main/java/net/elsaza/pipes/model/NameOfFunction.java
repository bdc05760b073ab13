/*
 * Implements nameof: at declaration it takes the next argument and returns a string literal
 * holding the name NamedExpressionImpl.makeName derives from it.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.util.Documentation;

public class NameOfFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        // The name is fixed when the call is declared, so the result is a constant literal.
        return Literal.newString(NamedExpressionImpl.makeName(queue.get()));
    }

    @Override
    public String name() {
        return "nameof";
    }

    @Override
    public String description() {
        return "nameof(object)";
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp("nameof", "scalar-nameof");
    }
}
