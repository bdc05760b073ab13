/*
 * Builds a conversion function named after a type: declare reads one argument expression of any
 * type and wraps it in a Cast. When the argument's type extracts as the same Type class as the
 * configured type, that extracted type is used instead of the configured one. Help is looked up
 * under "scalar-" plus the type name.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Documentation;

public class CastFunction implements Function {
    private static final long serialVersionUID = 1L;
    private final Type<?> type;

    public CastFunction(Type<?> type) {
        this.type = type;
    }

    public static CastFunction to(Type<?> type) {
        return new CastFunction(type);
    }

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        Expression<Object> expr = queue.expression(Type.OBJECT).get();
        // A null from Type.extract means the argument has no type of that class, and the
        // configured type is used instead.
        Type<?> targetType = Type.extract(expr.type(), type.getClass());
        return new Cast(expr, targetType != null ? targetType : type);
    }

    @Override
    public String description() {
        return type.name() + "(object)";
    }

    @Override
    public String name() {
        return type.name();
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp(type.name(), "scalar-" + type.name());
    }
}
