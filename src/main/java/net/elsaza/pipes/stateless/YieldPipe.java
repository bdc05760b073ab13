/*
 * Implements the @yield pipe, which evaluates one expression over the whole incoming sequence and
 * passes the result on as the new sequence. When no expression is given, the text "_" is compiled
 * and used in its place. The constructor rejects an expression whose evaluated type gives no seq
 * type, and at run time a result that is not Iterable is passed on as null.
 */
package net.elsaza.pipes.stateless;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.model.ExprSeqEvaluable;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

@Export("@yield")
@Help(key = "pipe-yield")
public class YieldPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public YieldPipe(ArgQueue args) throws PipeException {
        super(args.context(), new MyEvaluable(args));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final ExprSeqEvaluable eval;
        private final Aggregation<Object> expr;
        private final SeqType type;

        public MyEvaluable(ArgQueue args) throws PipeException {
            this.expr = args.aggregation(Type.OBJECT)
                    .getOptional(a -> a.compiler().expression().compileToQueue("_").aggregation(Type.OBJECT).get());
            this.eval = new ExprSeqEvaluable(expr);

            // Type.extract gives null when the evaluator's type yields no SeqType, which leads to
            // the exception below.
            this.type = Type.extract(eval.type(), SeqType.class);
            if (this.type == null)
                throw new PipeException(
                        "@yield pipe requires expression to be either a 'seq' or a scalar, it is now %s",
                        describeType(expr)
                );
        }

        private String describeType(Aggregation<Object> expr) {
            // Renders the level, then the type in quotes, e.g. a level L and type T give L of 'T'.
            return expr.level() + " of '" + expr.type() + "'";
        }

        @Override
        public SeqType type() {
            return type;
        }

        @Override
        public boolean justMap() {
            // Delegates to the wrapped evaluator, so the pipe counts as a plain map exactly when
            // the expression does.
            return eval.justMap();
        }

        @Override
        public Iterable eval(Scope scope, Iterable object) {
            Object result = eval.eval(scope, object);
            // Any non-Iterable result, including null, becomes null rather than failing a cast.
            return result instanceof Iterable ? (Iterable) result : null;
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            return eval.visit(scope, visitor);
        }

        @Override
        public String toString(boolean parens) {
            return BaseStatelessPipe.toString(parens, "@yield", expr);
        }
    }
}
