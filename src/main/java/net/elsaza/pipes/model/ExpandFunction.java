/*
 * .expand reads one named expression and returns its expanded form from makeExpanded. When the
 * argument is not already a NamedExpression, FallbackToNamed at expression level is used to obtain
 * one. No help entry is given, since help returns null.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.modules.FallbackToNamed;
import net.elsaza.pipes.types.Level;

public class ExpandFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object declare(ArgQueue queue) throws PipeException {
        NamedExpression expr = queue.getSafe(NamedExpression.class, new FallbackToNamed(Level.EXPRESSION));
        return expr.makeExpanded();
    }

    @Override
    public String description() {
        return "<expand>";
    }

    @Override
    public String name() {
        return ".expand";
    }

    @Override
    public HelpData help() {
        return null;
    }
}
