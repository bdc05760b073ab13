/*
 * Pass-through pipe that returns events unchanged but rebuilds the declared type. Its evaluable
 * rebuilds nested sequence types with fixType and declares the result wrapped in one more SeqType.
 */
package net.elsaza.pipes.stateless;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

@Help(key = "pipe-seq")
@Export("@seq")
public class SeqPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public SeqPipe(ArgQueue args) throws PipeException {
        super(args.context(), new MyEvaluable(args.context().metadata().type()));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final Type type;

        public MyEvaluable(Type type) {
            this.type = fixType(type);
        }

        /**
         * Recurses through each SeqType that Type.extract finds and rebuilds it as a plain
         * SeqType; the first non-sequence type ends the recursion and is kept as is. For
         * seq(seq(int)) it returns seq(seq(int)) made of new SeqType objects.
         */
        private Type fixType(Type type) {
            SeqType seqType = Type.extract(type, SeqType.class);
            if (seqType == null) return type;
            return new SeqType(fixType(seqType.type()));
        }

        @Override
        public Iterable eval(Scope scope, Iterable events) {
            return events;
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            return visitor;
        }

        /**
         * Wraps the already fixed type once more, so an input of int is declared as seq(int) and
         * an input of seq(int) as seq(seq(int)).
         */
        @Override
        public SeqType type() {
            return new SeqType(fixType(type));
        }

        @Override
        public String toString(boolean parens) {
            return "@seq";
        }
    }
}
