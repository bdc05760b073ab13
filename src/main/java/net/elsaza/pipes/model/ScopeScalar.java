package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.Type;

/**
 * <code>scope()</code>: the scope for an expression compiled in a child source, whose enclosing
 * object is the current one; <code>.transform</code> and <code>.peek</code> take it through
 * <code>@Inject("scope()")</code>, so that <code>^x</code> inside them reads the current object.
 */
@Export("scope")
@Help(omit = true)
public class ScopeScalar implements Scalar<Object> {
    private static final long serialVersionUID = 1L;

    public ScopeScalar(ArgQueue args) {
    }

    @Override
    public Object eval(Scope parent, Object current) {
        return new Scope(parent, current);
    }

    @Override
    public Type<Object> type() {
        return Type.OBJECT;
    }

    @Override
    public String toString() {
        return "scope()";
    }
}
