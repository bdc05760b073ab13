/*
 * Resolves typeof when the call is declared: it takes one expression argument and returns a string
 * literal holding the display name of that expression's static type, so no per-event work remains.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Documentation;

/** The target of the deprecated alias typename: the name of the argument's type, as a constant. */
public class TypeOfFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        // Only the argument's type is read; the expression itself is not kept.
        return Literal.newString(queue.expression(Type.OBJECT).get().type().displayName());
    }

    @Override
    public String name() {
        return "typeof";
    }

    @Override
    public String description() {
        return "typeof(object)";
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp("typeof", "scalar-typeof");
    }
}
