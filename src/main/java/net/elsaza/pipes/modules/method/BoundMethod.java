/*
 * Pairs a FreeMethod with its argument expressions and compiles them eagerly, so eval calls
 * delegate straight to the generated CompiledMethod. Compilation is attempted at most once per
 * instance. After a failure, or a re-entrant call during compilation, the SAFE fallback returning
 * null is used. Both flags are transient, so a deserialized instance compiles again on its first
 * eval.
 */
package net.elsaza.pipes.modules.method;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.WindowBounds;

public class BoundMethod implements Serializable, CompiledMethod {
    private static final long serialVersionUID = 1L;
    private static final Safe SAFE = new Safe();

    private final FreeMethod method;
    private final Expression[] exprs;
    private transient boolean init = false;
    private transient CompiledMethod compiled = null;

    public BoundMethod(FreeMethod method, Expression... exprs) {
        this.method = method;
        this.exprs = exprs;
        compiled();
    }

    public CompiledMethod compiled() {
        try {
            if (compiled == null) {
                // init set while compiled is still null means an earlier attempt failed or is in
                // progress, so SAFE is returned without retrying.
                if (init)
                    return SAFE;

                init = true;
                compiled = method.compile(exprs);
            }
            return compiled;
        } catch (Exception e) {
            Logger.getLogger(BoundMethod.class.getName()).log(Level.WARNING, "Uncaught exception", e);
            return SAFE;
        }
    }

    @Override
    public final Object eval(Scope scope, Tree tree, WindowBounds bounds) {
        return compiled().eval(scope, tree, bounds);
    }

    @Override
    public final Object eval(Scope scope, Object value) {
        return compiled().eval(scope, value);
    }

}
