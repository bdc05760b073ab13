package net.elsaza.pipes;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ast.AstNode;

/**
 * Makes each value available as a zero-argument macro named {@code @@i#}, i being its position:
 * {@code avg(@@0#)}. An AstNode value is compiled where the macro is used; any other value is the
 * macro's result as it is.
 */
public class MacroModule implements Module {
    private static final long serialVersionUID = 1L;
    private final List<Function> functions = new ArrayList<>();

    public MacroModule(Object... values) {
        for (int i = 0; i < values.length; i++)
            functions.add(new Macro("@@" + i + "#", values[i]));
    }

    public static MacroModule fromAstNodes(AstNode... nodes) {
        return new MacroModule((Object[]) nodes);
    }

    @Override
    public Iterable<Function> functions() {
        return functions;
    }

    private static class Macro implements Function {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final Object value;

        private Macro(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public Object declare(ArgQueue args) throws PipeException {
            return value instanceof AstNode ? args.context().compile((AstNode) value) : value;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String description() {
            return name;
        }

        @Override
        public HelpData help() {
            return null;
        }
    }
}
