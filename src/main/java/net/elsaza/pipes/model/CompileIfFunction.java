/*
 * compile.if chooses between two AST argument nodes using a constant boolean at declaration time,
 * and compiles only the chosen one. The other branch is read from the queue but never compiled.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Documentation;

public class CompileIfFunction implements Function {
    private static final long serialVersionUID = 1L;

    @Override
    public Object declare(ArgQueue queue) throws PipeException {
        Boolean condition = queue.constantValue(Type.BOOLEAN).get();
        AstNode ifTrue = queue.get(AstNode.class);
        AstNode ifFalse = queue.get(AstNode.class);
        // Only a condition equal to TRUE selects if_true; false and null both select if_false.
        // Both nodes are taken from the queue before the choice, so the argument order is fixed.
        return queue.context().compile(Boolean.TRUE.equals(condition) ? ifTrue : ifFalse);
    }

    @Override
    public String name() {
        return "compile.if";
    }

    @Override
    public String description() {
        return "compile.if(condition, if_true, if_false)";
    }

    @Override
    public HelpData help() {
        return Documentation.current().makeHelp("compile.if", "scalar-compile-if");
    }
}
