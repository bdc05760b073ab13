/*
 * Flattens each batch: a sequence-valued expression is evaluated on every event, and the resulting
 * sequences are joined in event order into one iterable. The expression comes from the arguments
 * or, when none is given, from the underscore fallback, and its type sets the element type the
 * pipe reports downstream.
 */
package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.model.Cast;
import net.elsaza.pipes.modules.FallbackToUnderscore;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.ConcatIterable;

@Help(key = "pipe-chain")
@Export("@chain")
public class ChainPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public ChainPipe(ArgQueue args) throws PipeException {
        super(args.context(), new MyEvaluable(args));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final Scalar<Iterable> expr;
        private final SeqType type;

        public MyEvaluable(ArgQueue args) throws PipeException {
            // The argument is optional: FallbackToUnderscore supplies the expression when it is
            // absent, and the result is passed through Cast.maybeHint with a SEQ hint.
            this.expr = Cast.maybeHint(args.scalar(Type.SEQ).getOptional(new FallbackToUnderscore(Type.SEQ)),
                    Type.SEQ);
            // The output element type is the element type of the expression's sequence type, or
            // object when the expression is not known as a seq (a call that gives an object).
            SeqType typeParent = Type.extract(expr.type(), SeqType.class);
            this.type = new SeqType(typeParent != null ? typeParent.type() : Type.OBJECT);
        }

        @Override
        public Iterable eval(Scope scope, Iterable events) {
            // A null batch yields null rather than an empty iterable.
            if (events == null) return null;
            List<Iterable<?>> list = new ArrayList<>();
            // Each event adds its sequence in order, so events giving [1, 2] and [3] concatenate
            // to 1, 2, 3.
            for (Object event : events)
                list.add(expr.eval(scope, event));
            return new ConcatIterable(list);
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            // Property visiting is delegated entirely to the expression.
            return expr.visit(scope, visitor);
        }

        @Override
        public SeqType type() {
            return type;
        }

        @Override
        public String toString(boolean parens) {
            // Renders as @chain followed by the expression, in parentheses when parens is true.
            return BaseStatelessPipe.toString(parens, "@chain", expr);
        }
    }
}
