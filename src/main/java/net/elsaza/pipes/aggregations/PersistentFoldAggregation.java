/*
 * Folds a value extracted from each event into an accumulator that carries across flips instead of
 * resetting. The constructor compiles the folding function against a two-field row of acc and it.
 * Each state starts from an optional constant initial value, or else from the first event's value,
 * and applies the function to every event after that. flip only snapshots the accumulator into an
 * AnyTree, and merging and evaluation go through AnyExpr's helpers.
 */
package net.elsaza.pipes.aggregations;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.AnyExpr;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

/**
 * <code>pfold(value, fn)</code>
 * <p>Folds all events based on a previous result, similar to <code>foldl</code></p>
 */

@Export("pfold")
@Help(key="aggregation-pfold")
public class PersistentFoldAggregation implements Aggregation<Object> {
    private static final long serialVersionUID = 1L;

    private final Scalar<Object> expr;
    private final Object initialValue;
    private final Scalar<Object> fn;
    private final Type<Object> type;
    private final Scalar<Object> initialExpr;

    public PersistentFoldAggregation(ArgQueue queue) throws PipeException {
        this.expr = queue.scalar(Type.OBJECT).get();
        // The initial value is optional. With none, initialExpr is null and the accumulator type
        // comes from the extracted value instead.
        this.initialExpr = queue.constant(Type.OBJECT).getSafe();
        // The constant is evaluated once with no scope or event, and every state starts from this
        // same value.
        this.initialValue = initialExpr != null ? initialExpr.eval(null, null) : null;
        this.type = initialExpr != null ? initialExpr.type() : expr.type();
        // The function is compiled in a child source whose row is (acc, it), typed by the
        // accumulator and the extracted value, and it must return the accumulator type.
        this.fn = queue
                .withContext(queue.context().newChildSource(
                        queue.metadata().withType(makeRow("acc", this.type, "it", expr.type()))))
                .scalar(this.type).get();
        queue.ensureSafe();
    }

    private RowType makeRow(String aName, Type aType, String bName, Type bType) {
        return new RowType(new RowFields(new ClauseInfo(
                        new FieldInfo[]{
                                new FieldInfo(aName, aType),
                                new FieldInfo(bName, bType)})));
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public Level level() {
        return Level.AGGREGATION;
    }

    @Override
    public String toString() {
        List<String> args = new ArrayList<String>();
        args.add(expr.toString());
        if (initialExpr != null)
            args.add(initialExpr.toString());
        args.add(fn.toString());
        return "pfold(" + Iterables.join(", ", args) + ")";
    }

    @Override
    public State newState(int flips) {
        return new MyState();
    }

    @Override
    public FullMerger newMerger() {
        return new AnyExpr.AnyMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return new AnyExpr.AnyMerger();
    }

    @Override
    public long ttl() {
        return expr.ttl();
    }

    @Override
    public long weight() {
        return 48L;
    }

    @Override
    public Object eval(Scope parent, Tree tree, WindowBounds bounds) {
        return AnyExpr.evalTree((AnyExpr.AnyTree) tree);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        expr.visit(parent, visitor);
        return PropertyVisitor.visitChildScope(parent, visitor, fn);
    }

    public void validate(ValidationContext context) throws PipeException {
        // Only the extracted value is deferred; this expression is then validated as itself and
        // rejected inside a window.
        context = context
                .defer(expr);
        context
                .validateAs(this)
                .ensureNoWindow();
    }

    private class MyState implements State {

        /**
         * False only while no initial constant exists and no event has arrived yet.
         */
        private boolean initialized = false;
        private Object value;

        public MyState() {
            initializeVariables();
        }

        private void initializeVariables() {
            if (initialExpr != null) {
                value = initialValue;
                initialized = true;
            } else {
                value = null;
                this.initialized = false;
            }
        }

        @Override
        public void yield(Scope parent, Object obj) {
            Object o = expr.eval(parent, obj);
            // Without an initial value, the first event seeds the accumulator and fn is not
            // called: values 2 and 3 give 2, then fn with acc 2 and it 3. With an initial value of
            // 0, the same events give fn(0, 2) and then fn of that result and 3.
            if (!initialized) {
                value = o;
                initialized = true;
            } else {
                // ArrayRow(value, o) follows the field order built by makeRow, with acc first and
                // it second.
                value = PersistentFoldAggregation.this.fn.eval(new Scope(parent, obj), new ArrayRow(value, o));
            }
        }

        @Override
        public Tree flip() {
            // The accumulator is not reset, so each flip reports the fold over every event this
            // state has seen.
            return new AnyExpr.AnyTree(value);
        }
    }
}
