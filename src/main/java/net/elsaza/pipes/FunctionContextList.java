package net.elsaza.pipes;

import java.io.Serializable;
import java.util.List;

import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;
import net.elsaza.pipes.ast.PropertyNode;
import net.elsaza.pipes.types.Metadata;

/**
 * The function context of one source level. In a nested source, the arguments of the enclosing
 * level resolve to ^name, so they are compiled one scope out, where they were bound.
 */
public class FunctionContextList implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FunctionContext context;

    public FunctionContextList(Metadata metadata) {
        this(FunctionContext.EMPTY);
    }

    private FunctionContextList(FunctionContext context) {
        this.context = context;
    }

    public FunctionContext getContext() {
        return context;
    }

    /** The body of a function sees only that function's arguments. */
    public FunctionContextList insideFunction(FunctionContext context) {
        return new FunctionContextList(context);
    }

    public FunctionContextList makeChild(Metadata metadata) {
        return new FunctionContextList(new Outer(context));
    }

    private static class Outer implements FunctionContext {
        private static final long serialVersionUID = 1L;
        private final FunctionContext outer;

        private Outer(FunctionContext outer) {
            this.outer = outer;
        }

        @Override
        public AstNode resolveProperty(String name, boolean hasArgs, List<AstNode> args) throws PipeException {
            if (outer.resolveProperty(name, hasArgs, args) == null) return null;
            return new CallNode(null, ".hat", new PropertyNode(null, null, name, hasArgs, args));
        }

        @Override
        public Module makeModule() throws PipeException {
            return outer.makeModule();
        }
    }
}
