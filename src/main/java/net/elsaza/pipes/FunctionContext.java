package net.elsaza.pipes;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import net.elsaza.pipes.ast.AstNode;

/**
 * The arguments of the user function whose body is being compiled.
 */
public interface FunctionContext extends Serializable {
    /** Outside any function: no name is an argument and the module is empty. */
    FunctionContext EMPTY = new FunctionContext() {
        private static final long serialVersionUID = 1L;

        @Override
        public AstNode resolveProperty(String name, boolean hasArgs, List<AstNode> args) {
            return null;
        }

        @Override
        public Module makeModule() {
            return new ListModule(Collections.<Function>emptyList());
        }
    };

    /**
     * The node a bare name (with its bracketed args, if any) stands for, or null if the name is
     * not an argument.
     */
    AstNode resolveProperty(String name, boolean hasArgs, List<AstNode> args) throws PipeException;

    /** The functions the arguments provide inside the body. */
    Module makeModule() throws PipeException;
}
