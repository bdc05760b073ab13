/*
 * Pipe that keeps only the events for which a boolean expression evaluates to true. The expression
 * is read from the arguments. The output type is the input type as a sequence, so filtering never
 * changes the shape of events. Batches whose filtered result is empty are not forwarded at all.
 */
package net.elsaza.pipes.stateless;

import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.FilterIterable;

@Help(key = "pipe-filter")
@Export("@filter")
public class FilterPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public FilterPipe(ArgQueue args) throws PipeException {
        super(args.context(), new MyEvaluable(args));
    }

    /**
     * Rejecting empty lists means a batch in which no event survives sends nothing to the sink.
     */
    @Override
    public boolean validateExtracted(List extracted) {
        return extracted.size() > 0;
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final Scalar<Boolean> expr;
        private final SeqType type;

        public MyEvaluable(ArgQueue args) throws PipeException {
            this.expr = args.scalar(Type.BOOLEAN).get();
            this.type = new SeqType(args.context().metadata().type());
        }

        @Override
        public Iterable eval(Scope scope, Iterable events) {
            if (events == null) return null;
            // Only Boolean.TRUE keeps an event; false and null both drop it.
            return new FilterIterable<>(events, event ->
                    Boolean.TRUE.equals(expr.eval(scope, event)));
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            expr.visit(scope, visitor);
            return visitor;
        }

        @Override
        public SeqType type() {
            return type;
        }

        @Override
        public String toString(boolean parens) {
            return BaseStatelessPipe.toString(parens, "@filter", expr);
        }
    }
}
