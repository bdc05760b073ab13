/*
 * Works out, at compile time, the result type of a get call from its operand expression and key
 * expressions, using OBJECT when GetUtils cannot infer a type. The arguments are read through a
 * copy of the queue, which leaves the original queue's position unchanged for get's remaining
 * parameters.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.GetUtils;

public class ObjectGetSpec implements TypedCacheable, ConstantPropertySink {

    private final Type type;

    public ObjectGetSpec(ArgQueue queue) throws PipeException {
        final ArgQueue queuecopy = queue.copy();
        Expression<Object> expr = queuecopy.expression(Type.OBJECT).get();
        Expression<Object>[] keys = queuecopy.expression(Type.OBJECT).array();
        Type result = GetUtils.inferType(expr.type(), keys);
        type = result != null ? result : Type.OBJECT;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return "";
    }
}
