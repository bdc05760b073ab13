/*
 * Expands `.explode(depth, value)` argument nodes at compile time into the elements they stand
 * for, and passes other arguments through in order. The value is compiled first. Explodable
 * results are split through explode(), and constant expressions are evaluated and split as
 * Iterables, one level per unit of depth. Whatever stops the descent becomes a RawNode or a
 * LiteralNode.
 */
package net.elsaza.pipes.modules;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Explodable;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;
import net.elsaza.pipes.ast.LiteralNode;
import net.elsaza.pipes.ast.RawNode;
import net.elsaza.pipes.util.Classes;
import net.elsaza.pipes.util.ConstantHelper;

public abstract class ExplosionHelper {
    /**
     * Example: [a, .explode(1, constant list of x and y), b] becomes [a, x, y, b]. A new list is
     * built and originalArgs is left as it was.
     */
    public static List<AstNode> explode(CompilerContext config, List<AstNode> originalArgs) throws PipeException {
        List<AstNode> args = new ArrayList<>();
        for (AstNode arg : originalArgs) {
            if (isExplode(arg))
                explodeToIterable(args, config, (CallNode) arg);
            else
                args.add(arg);
        }
        return args;
    }

    private static void explodeToIterable(List<AstNode> list, CompilerContext config, CallNode call) throws PipeException {
        PipeException.check(call.getArgs().size() == 2, "%s nodes must have exactly two arguments. This one has: %s",
                ".explode", call.getArgs().size());
        Number depth = getIndex(config, Number.class, call.getArgs().get(0));
        Object obj = config.compile(call.getArgs().get(1));
        // Only the top-level value must be expandable. Leaves reached during recursion are kept
        // whole, so mixed nesting does not fail.
        explodeExpression(list, obj, depth.intValue(), true);
    }

    /**
     * Each level down subtracts one from depth, and at depth 0 the value is added as a single
     * node.
     */
    private static void explodeExpression(List<AstNode> list, Object obj, int depth, boolean required) throws PipeException {
        if (depth > 0 && obj instanceof Explodable) {
            for (Object exploded : ((Explodable) obj).explode())
                explodeExpression(list, exploded, depth - 1, false);
        } else if (ConstantHelper.isConstant(obj)) {
            explodeConstantValue(list, ConstantHelper.evaluate((Expression) obj), depth, required);
        } else {
            verifyRequire(obj, depth, required);
            list.add(new RawNode(obj));
        }
    }

    private static void verifyRequire(Object obj, int depth, boolean required) throws PipeException {
        // Fails only when expansion was requested (depth above zero) for a top-level value that is
        // neither Explodable nor a constant Iterable.
        PipeException.check(depth <= 0 || !required,
                "Unable to explode sequence in compile-time. Required Explodable or constant Iterable. Found: %s (%s)",
                obj, Classes.toStringClassOf(obj));
    }

    private static void explodeConstantValue(List<AstNode> list, Object obj, int depth, boolean required) throws PipeException {
        if (depth > 0 && obj instanceof Iterable) {
            for (Object sub : ((Iterable<?>) obj))
                explodeConstantValue(list, sub, depth - 1, false);
        } else {
            verifyRequire(obj, depth, required);
            list.add(LiteralNode.newAuto(obj));
        }
    }

    private static <T> T getIndex(CompilerContext config, Class<T> cls, AstNode node) throws PipeException {
        // The depth must fold to a constant of the requested class once compiled, so a runtime
        // expression is rejected here.
        Object exprIndex = config.compile(node);
        PipeException.check(ConstantHelper.isConstant(exprIndex), "Compiled exploded index must be a constant, it is '%s'",
                exprIndex);
        Object index = ConstantHelper.evaluate((Expression) exprIndex);
        PipeException.check(cls.isInstance(index),
                "Compiled exploded index must be instance of " + cls.getName() + ", it is '%s' (%s).",
                index, Classes.toStringClassOf(index));
        return cls.cast(index);
    }

    private static boolean isExplode(AstNode node) {
        return node instanceof CallNode && ".explode".equals(((CallNode) node).getName());
    }
}
