/*
 * Checks a module's assertions at declaration time and returns the module unchanged when every
 * assertion holds. Each assertion is compiled as a boolean expression in a context that includes
 * the module, then evaluated with no scope and no object. An assertion fails unless it yields
 * Boolean TRUE. The first failure supplies the message and the source location, and later failures
 * only add to a count in the thrown PipeException.
 */
package net.elsaza.pipes.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;
import net.elsaza.pipes.ast.SourceLocation;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.LiteralRepresentation;

public class ModuleAssertFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        Module module = queue.get(Module.class);
        // Adding the module to the context lets assertions refer to what the module declares.
        CompilerContext context = queue.context().addModule(module);
        PipeCompiler<Object> compiler = queue.withContext(context).compiler().expression();

        AstNode[] assertions = queue.array(AstNode.class);

        int failures = 0;
        String message = null;
        SourceLocation location = queue.location();

        for (AstNode assertion : assertions) {
            Scalar<Boolean> predicate = compiler.compileToQueue(assertion)
                    .scalar(Type.BOOLEAN).get();
            // False, null or any non-Boolean result counts as a failure.
            if (!Boolean.TRUE.equals(predicate.eval(null, null))) {
                failures++;
                if (message == null) {
                    // A null Locale turns off localization in String.format.
                    message = String.format((Locale)null, "Assertion failed: %s", makeAssertion(compiler, assertion));
                    SourceLocation candidate = SourceLocation.maybeGetFrom(assertion);
                    // Falls back to the call's own location when the assertion node carries none.
                    if (candidate != null) location = candidate;
                }
            }
        }

        if (failures > 0) {
            // Example: three failures give the first message followed by " (2 more)".
            String suffix = failures > 1 ? String.format((Locale) null, " (%d more)", failures - 1) : "";
            throw new PipeException(message + suffix).maybeAddSource(location);
        }
        return module;
    }

    public static String makeAssertion(PipeCompiler<Object> compiler, AstNode assertion) throws PipeException {
        // Calls are rendered with each argument evaluated to a literal, so the message shows
        // values rather than source text, for example name(1, 2).
        if (assertion instanceof CallNode) {
            List<String> args = new ArrayList<>();
            CallNode call = (CallNode)assertion;
            for (AstNode arg : call.getArgs()) {
                // Each argument is compiled and evaluated with no scope or object, so it needs
                // nothing from a scope or object.
                Scalar<Object> literal = compiler.compileToQueue(arg)
                        .scalar(Type.OBJECT).get();
                Object obj = literal.eval(null, null);
                args.add(LiteralRepresentation.toString(literal.type(), obj));
            }
            return call.getName() + "(" + Iterables.join(", ", args) + ")";
        } else {
            return String.valueOf(assertion);
        }
    }

    @Override
    public String name() {
        return ".moduleAssert";
    }

    @Override
    public String description() {
        return "<module>";
    }

    @Override
    public HelpData help() {
        return null;
    }
}
