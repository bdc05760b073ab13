/*
 * Implements the @takewhile pipe, which tests each row of the incoming sequence with a boolean
 * aggregation and keeps rows from the front until the first row whose test is not true. For each
 * row, a state built once for the scan is fed the row, and its flipped value is pushed into a
 * merger that also lasts the whole scan. The test is evaluated on that merged value, not on the
 * row alone.
 */
package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

@Export("@takewhile")
@Help(key = "pipe-takewhile")
public class TakeWhilePipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public TakeWhilePipe(ArgQueue arg) throws PipeException {
        this(arg.context(), arg.aggregation(Type.BOOLEAN).get());
    }

    public TakeWhilePipe(CompilerContext config, Aggregation<Boolean> expr) throws PipeException {
        super(config, new MyEvaluable(config, expr));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final SeqType type;
        private final Aggregation<Boolean> expr;

        public MyEvaluable(CompilerContext config, Aggregation<Boolean> expr) {
            // Rows pass through unchanged, so the output is a sequence of the type taken from the
            // config's metadata.
            this.type = new SeqType(config.metadata().type());
            this.expr = expr;
        }

        @Override
        public Iterable eval(Scope scope, Iterable object) {
            // A null input gives null, not an empty list.
            if (object == null)
                return null;

            List<Object> collected = new ArrayList<>();
            State state = expr.newState(0);
            FullMerger merger = expr.newMerger();
            for (Object row : object) {
                state.yield(scope, row);
                merger.push(state.flip());
                // Both false and null stop the scan, and the row that fails is not kept. For rows
                // a, b, c where the test first fails at c, the result is [a, b].
                if (!Boolean.TRUE.equals(expr.eval(scope, merger.get(), null)))
                    break;
                collected.add(row);
            }
            return collected;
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
            return BaseStatelessPipe.toString(parens, "@takewhile", expr);
        }
    }
}
