/*
 * Maps each event of a batch to one row by evaluating a top-level query on that event alone. The
 * output type is a sequence of the query's row type, and justMap reports the evaluation as a plain
 * per-item map.
 */
package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.model.TopLevelExpression;
import net.elsaza.pipes.types.SeqType;

/**
 * Evaluates the top-level query on each event alone and gives exactly one row per input event.
 */
@Help(key = "pipe-default")
@Export("@simple")
public class ItemPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public ItemPipe(ArgQueue args) throws PipeException {
        // Takes the whole top-level expression from the argument queue and delegates to the
        // context-based constructor.
        this(args.context(), args.get(TopLevelExpression.class));
    }

    public ItemPipe(CompilerContext config, TopLevelExpression query) throws PipeException {
        super(config, new MyEvaluable(query));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final TopLevelExpression query;
        private final SeqType type;

        public MyEvaluable(TopLevelExpression query) {
            this.query = query;
            // The element type is the query's row type, so downstream sees a sequence of those
            // rows.
            this.type = new SeqType(query.rowType());
        }

        @Override
        public SeqType type() {
            return type;
        }

        @Override
        public boolean justMap() {
            return true;
        }

        @Override
        public String toString(boolean parens) {
            // The parens flag is ignored; the output is the query text with " every item"
            // appended.
            return query + " every item";
        }

        @Override
        public Iterable eval(Scope scope, Iterable events) {
            // A null batch yields null rather than an empty list.
            if (events == null) return null;
            List<Row> list = new ArrayList<>();
            for (Object event : events) {
                // Added even when null, so the output list always matches the input in size and
                // order. The list is built eagerly.
                list.add(query.evalSingle(scope, event));
            }
            return list;
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            // Visiting is delegated to the query, and the visitor it returns is passed back.
            return query.visit(scope, visitor);
        }
    }
}
