/*
 * Pipe that expands each event into one row per item of a sequence expression. Additional
 * expressions are evaluated once per event and copied into every row made from that event. Output
 * rows have empty timestamp and group clauses and a select clause with the item columns first and
 * the additional columns after. The constructor validates raw-type expansions before building that
 * row type. At run time each event fills one shared UnsafeRow with its timestamp and additional
 * values, and ForEvaluable writes each item into the item slots before producing a row.
 */
package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.UnsafeRow;
import net.elsaza.pipes.model.Cast;
import net.elsaza.pipes.model.NamedExpressionImpl;
import net.elsaza.pipes.model.RawValue;
import net.elsaza.pipes.modules.FallbackToNamed;
import net.elsaza.pipes.modules.FallbackToUnderscore;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.ConcatIterable;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.TransformIterable;

@Help(key = "pipe-for")
@Export("@for")
public class ForPipe extends BaseStatelessPipe {

    private static final long serialVersionUID = 1L;

    public ForPipe(ArgQueue args) throws PipeException {
        super(args.context(), new MyEvaluable(args));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final Property<Double> timestamp;
        private final NamedExpression expr;
        private final NamedExpression impl;
        private final NamedExpression[] additional;
        private final SeqType type;
        /**
         * Column count of the row type without the timestamp; a timestamp adds one leading slot on
         * top of this.
         */
        private final int size;

        public MyEvaluable(ArgQueue args) throws PipeException {
            this.timestamp = args.context().timestamp();
            // When the argument is not a NamedExpression, the fallback wraps an unnamed sequence
            // scalar, or FallbackToUnderscore when none is given, in a NamedExpressionImpl.
            NamedExpression named = args
                    .scalar(Type.SEQ)
                    .getSafe(NamedExpression.class, new Fallback<NamedExpression>() {
                        @Override
                        public NamedExpression create(ArgQueue args) throws PipeException {
                            return new NamedExpressionImpl(args
                                    .scalar(Type.SEQ)
                                    .getOptional(new FallbackToUnderscore(Type.SEQ)));
                        }
                    });
            // Named or not, a value that is not a sequence gives no rows.
            this.expr = new NamedExpressionImpl(Cast.maybeHint(((NamedExpressionImpl) named).delegate(), Type.SEQ),
                    named.originalName(), named.expand());
            // A raw value typed as the sequence's element type (object when expr is not known as a
            // seq), carrying the name and expansion of expr. Each item is written into its columns.
            SeqType seq = Type.extract(expr.type(), SeqType.class);
            this.impl = new NamedExpressionImpl(
                    new RawValue(seq != null ? seq.type() : Type.OBJECT),
                    expr.originalName(), expr.expand());
            this.additional = args
                    .scalar(Type.OBJECT)
                    .arraySafe(NamedExpression.class, new FallbackToNamed(Level.SCALAR));
            // Runs before computeFields, so an invalid expansion fails construction with a
            // PipeException before any field info is collected.
            validateImpls();
            RowType type = new RowType(computeFields());
            this.type = new SeqType(type);
            this.size = type.fields().size();
        }

        private void validateImpls() throws PipeException {
            impl.validateExpansionOfRawTypes();
            for (NamedExpression expr : additional)
                expr.validateExpansionOfRawTypes();
        }

        /**
         * Field order here matches the slot order in evalSingle: item columns from impl, then each
         * additional expression's columns in argument order.
         */
        private RowFields computeFields() {
            List<FieldInfo> fields = new ArrayList<>();
            fields.addAll(impl.info());
            for (NamedExpression expr : additional)
                fields.addAll(expr.info());
            return new RowFields(
                    new ClauseInfo(new FieldInfo[0]),
                    new ClauseInfo(new FieldInfo[0]),
                    new ClauseInfo(fields));
        }

        @Override
        public Iterable eval(boolean withTimestamp, Scope scope, Iterable events) {
            if (events == null) return null;
            List<Iterable<Object>> result = new ArrayList<>();
            for (Object event : events)
                result.add(evalSingle(withTimestamp, scope, event));
            return new ConcatIterable(result);
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            // Visit order is timestamp, the additional expressions, expr, then impl using the
            // visitor returned by expr; the caller receives a new scope from the visitor.
            timestamp.visit(scope, visitor);
            for (NamedExpression expr : additional)
                expr.visit(scope, visitor);
            impl.visit(scope, expr.visit(scope, visitor));
            return visitor.newScope();
        }

        @Override
        public SeqType type() {
            return type;
        }

        /**
         * Slot layout, for example with a timestamp, one item column and two one-column additional
         * expressions: size is 3 and the row has 4 slots, with 0 the timestamp, 1 the item, and 2
         * and 3 the additional values.
         */
        private Iterable evalSingle(boolean withTimestamp, Scope scope, Object event) {
            Iterable expanded = (Iterable) expr.eval(scope, event);
            if (expanded == null) return null;
            UnsafeRow unsafe = new UnsafeRow(size + (withTimestamp ? 1 : 0));
            int i = 0;
            if (withTimestamp) unsafe.set(i++, timestamp.eval(scope, event));
            // impl slots are filled per item by ForEvaluable
            i += impl.size();
            // evalUnsafe returns the next free slot, so each expression writes directly after the
            // previous one.
            for (NamedExpression expr : additional)
                i = expr.evalUnsafe(scope, event, unsafe, i);
            return new TransformIterable<>(scope, expanded, new ForEvaluable(unsafe, withTimestamp));
        }

        @Override
        public boolean supportsTimestamp() {
            return true;
        }

        @Override
        public String toString(boolean parens) {
            // Additional expressions follow expr, separated by commas, e.g. "@for(xs, a, b)" when
            // parens is true.
            return BaseStatelessPipe.toString(parens, "@for",
                    expr + (additional.length > 0 ? ", " + Iterables.join(", ", additional) : ""));
        }

        /**
         * Turns one item of the expanded sequence into a row. The same UnsafeRow is shared by all
         * items of one event, so only the item slots change from one item to the next.
         */
        private class ForEvaluable implements Evaluable {
            private static final long serialVersionUID = 1L;
            private final UnsafeRow unsafe;
            private final boolean withTimestamp;

            public ForEvaluable(UnsafeRow unsafe, boolean withTimestamp) {
                this.unsafe = unsafe;
                this.withTimestamp = withTimestamp;
            }

            @Override
            public Object eval(Scope scope, Object event) {
                // Writing starts at slot 1 when a timestamp occupies slot 0, and at slot 0
                // otherwise, matching the offset that evalSingle skipped.
                impl.evalUnsafe(scope, event, unsafe, withTimestamp ? 1 : 0);
                return unsafe.toRow();
            }

            @Override
            public String toString() {
                return MyEvaluable.this.toString(true);
            }
        }
    }
}
