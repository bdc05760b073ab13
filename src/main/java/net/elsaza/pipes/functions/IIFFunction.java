/*
 * Implements the ternary iif. At run time ternary returns lhs only when the condition is exactly
 * true, so a null condition picks rhs. declare intercepts declaration: a constant condition is
 * folded by returning the chosen branch argument directly and skipping the other. Otherwise the
 * normal call is built and, when one branch is a constant null, wrapped so it reports the other
 * branch's type.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CustomizeFunction;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.ForwardingExpression;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Representation;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.ConstantHelper;

public class IIFFunction implements CustomizeFunction {
    private static final long serialVersionUID = 1L;

    @Help(key = "operator-iif")
    @Representation("(%s?%s,%s)")
    @Export(value = { ".iif", "iif" })
    public @TypeParam Object ternary(Boolean condition, @TypeParam(enforce = false) Object lhs,
            @TypeParam(enforce = false) Object rhs) {
        if (Boolean.TRUE.equals(condition))
            return lhs;
        else
            return rhs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object declare(Function original, ArgQueue args) throws PipeException {
        // The condition is examined on a copy, so the queue still starts at the condition when
        // constantValue reads it.
        if (ConstantHelper.isConstant(args.copy().expression(Type.BOOLEAN).get())) {
            boolean condition = Boolean.TRUE.equals(args.constantValue(Type.BOOLEAN).getOptional());
            // Arguments are consumed in order: when false, the lhs node is skipped before rhs is
            // taken; when true, lhs is taken and the rhs node is skipped afterwards. A null
            // constant counts as false.
            if (!condition)
                args.get(AstNode.class);
            Object answer = args.get();
            if (condition)
                args.get(AstNode.class);
            return answer;
        }
        // A non-constant condition keeps the normal call, but a null branch does not widen the
        // other branch's type to object: the call takes the other branch's type.
        Expression<Object> call = (Expression<Object>) original.declare(args);
        ArgQueue branches = args.copy();
        // Skips the condition node so that the next two reads are lhs and rhs.
        branches.get(AstNode.class);
        Expression<?> lhs = branches.expression(Type.OBJECT).get(), rhs = branches.expression(Type.OBJECT).get();
        // If both branches are constant null, rhs's type is used; e.g. iif(x, null, 5) takes the
        // number type of 5.
        Type<Object> type = (Type<Object>) (isNull(lhs) ? rhs.type() : isNull(rhs) ? lhs.type() : null);
        if (type == null)
            return call;
        return new ForwardingExpression<Object>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Expression<Object> delegate() {
                return call;
            }

            @Override
            public Type<Object> type() {
                return type;
            }
        };
    }

    private static boolean isNull(Expression<?> branch) throws PipeException {
        return ConstantHelper.isConstant(branch) && ConstantHelper.evaluate(branch) == null;
    }
}
