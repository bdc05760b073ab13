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

@Export("@skipwhile")
@Help(key = "pipe-skipwhile")
public class SkipWhilePipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public SkipWhilePipe(ArgQueue arg) throws PipeException {
        this(arg.context(), arg.aggregation(Type.BOOLEAN).get());
    }

    public SkipWhilePipe(CompilerContext config, Aggregation<Boolean> expr) throws PipeException {
        super(config, new MyEvaluable(config, expr));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final SeqType type;
        private final Aggregation<Boolean> expr;

        public MyEvaluable(CompilerContext config, Aggregation<Boolean> expr) {
            this.type = new SeqType(config.metadata().type());
            this.expr = expr;
        }

        @Override
        public Iterable eval(Scope scope, Iterable object) {
            if (object == null)
                return null;

            // Each row is yielded into a state that is flipped into a single merger, so the
            // predicate sees every row up to and including this one. The first result other than
            // TRUE, null included, keeps that row and every later one. The whole input is
            // materialized.
            List<Object> collected = new ArrayList<>();
            State state = expr.newState(0);
            FullMerger merger = expr.newMerger();
            boolean skipping = true;
            for (Object row : object) {
                state.yield(scope, row);
                merger.push(state.flip());
                skipping = skipping && Boolean.TRUE.equals(expr.eval(scope, merger.get(), null));
                if (!skipping)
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
            return BaseStatelessPipe.toString(parens, "@skipwhile", expr);
        }
    }
}
