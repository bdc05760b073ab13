/*
 * Compiles the inner expression of the peek operator in a child compiler context whose source type
 * is the type resolved for "peek", so the expression is type-checked against the operand. At
 * runtime, eval runs that expression with the operand as its input value. The expression's own
 * type becomes the operator's result type through type().
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertySink;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.ResolverState;
import net.elsaza.pipes.types.Type;

public class PeekSpec implements TypedCacheable, PropertySink {

    private static final long serialVersionUID = 1L;

    private final Scalar expr;

    public PeekSpec(ArgQueue queue, ResolverState resolverState) throws PipeException {
        // The "peek" type parameter must already be resolved from the operand before this spec is
        // constructed.
        CompilerContext context = queue.context().newChildSource(queue.metadata().withType(resolverState.get("peek")));
        this.expr = queue.withContext(context).scalar(Type.OBJECT).get();
    }

    public Object eval(Scope scope, Object value) {
        return expr.eval(scope, value);
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        // Properties are visited through a child scope for the inner expression, matching the
        // child context it was compiled in.
        return PropertyVisitor.visitChildScope(scope, visitor, expr);
    }

    @Override
    public Type type() {
        return expr.type();
    }

    @Override
    public String toString() {
        return expr.toString();
    }
}
