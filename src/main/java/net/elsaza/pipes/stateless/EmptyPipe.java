/*
 * Pass-through pipe that forwards events unchanged while attaching window information to the
 * metadata. Its constructor resets weights itself and tells the base not to reset them again. It
 * then combines the info that every window reports for every output into one CompositeInfo. It
 * serves as its own reducer, and MetaPipe reuses its evaluable for the same pass-through
 * behaviour.
 */
package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.simple.Window;
import net.elsaza.pipes.types.CompositeInfo;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Output;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.WindowInfo;
import net.elsaza.pipes.util.Iterables;

@Help(key = "pipe-empty")
@Export("@empty")
public class EmptyPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;
    private final Window[] windows;

    public EmptyPipe(Metadata metadata, Window... windows) {
        super(metadata.resetWeights().withWindow(decideInfo(metadata.output(), windows)),
                false,
                new MyEvaluable(metadata.type()));
        this.windows = windows;
    }

    /**
     * Loops over each output and, for each, over every window; the LinkedHashSet drops duplicate
     * infos while keeping first-seen order. With no windows or no outputs the composite is empty.
     */
    private static WindowInfo decideInfo(Set<Output> output, Window... windows) {
        Set<WindowInfo> windowInfos = new LinkedHashSet<>();
        for (Output out : output)
            for (Window w : windows)
                Iterables.addAll(windowInfos, w.info(out));
        return new CompositeInfo(new ArrayList<>(windowInfos));
    }

    public Iterable<Window> windows() {
        return Arrays.asList(windows);
    }

    /**
     * Returning itself avoids the base reducer, which would build yet another EmptyPipe.
     */
    @Override
    public Pipe reducer() {
        return this;
    }

    /**
     * Identity evaluable: events come back unchanged, no properties are visited, and the declared
     * type is the input type wrapped in a SeqType.
     */
    public static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final Type type;

        public MyEvaluable(Type type) {
            this.type = type;
        }

        @Override
        public Iterable eval(Scope scope, Iterable events) {
            return events;
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            return visitor;
        }

        @Override
        public boolean justMap() {
            return true;
        }

        @Override
        public SeqType type() {
            return new SeqType(type);
        }

        @Override
        public String toString(boolean parens) {
            return "";
        }
    }
}
