/*
 * Evaluates its argument one scope further out; it is exported as `.hat` and printed as ^expr.
 * Every evaluation path swaps the given scope for that scope's parent and, where an object is
 * needed, takes the given scope's own object. State, mergers, type, ttl and weight come from the
 * wrapped expression, and only the closure level is raised by one.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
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
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

@Export(".hat")
@Help(key = "operator-hat")
public class HatOperator implements Scalar {
    private static final long serialVersionUID = 1L;

    private final Scalar<?> expr;

    public HatOperator(ArgQueue args) throws PipeException {
        // The argument is compiled against the parent source, so its names resolve in the outer
        // context.
        this.expr = args.withContext(args.context()
                .getParentSource()).scalar(Type.OBJECT).get();
    }

    /**
     * Maps a null scope to a null object instead of failing.
     */
    private static Object parentObject(Scope scope) {
        if (scope == null) return null;
        return scope.object();
    }

    private static Scope parentScope(Scope scope) {
        if (scope == null) return null;
        return scope.parent();
    }

    @Override
    public State newState(int flips) {
        return new MyState(Level.asAggregation(expr).newState(flips));
    }

    @Override
    public FullMerger newMerger() {
        // Mergers only combine trees the state already built, so they come straight from the
        // wrapped expression with no scope shift.
        return Level.asAggregation(expr).newMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return Level.asAggregation(expr).newInsertMerger();
    }


    @Override
    public Object eval(Scope parent, Tree tree, WindowBounds bounds) {
        // The tree is passed as it is; only the scope moves up one level.
        return Level.asAggregation(expr).eval(parentScope(parent), tree, bounds);
    }

    @Override
    public Object eval(Scope parent, Object obj) {
        // The object argument is ignored, and the enclosing scope's object is used instead.
        return Level.asScalar(expr).eval(parentScope(parent), parentObject(parent));
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        // The visitor is taken from the enclosing scope's object, not from the argument; when
        // there is no such object, EMPTY is returned.
        PropertyVisitor o = (PropertyVisitor)parentObject(parent);
        return o != null ? expr.visit(parentScope(parent), o) : PropertyVisitor.EMPTY;
    }

    @Override
    public Level level() {
        return expr.level().increaseClosure(1);
    }

    @Override
    public long ttl() {
        return expr.ttl();
    }

    @Override
    public long weight() {
        return expr.weight();
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer(expr);
    }

    @Override
    public String toString() {
        return "^" + expr;
    }

    @Override
    public Type type() {
        return expr.type();
    }

    private static class MyState implements State {
        private final State state;

        public MyState(State state) {
            this.state = state;
        }

        @Override
        public void yield(Scope parent, Object obj) {
            // Gives the wrapped state the enclosing scope's object rather than obj, so the
            // aggregation runs over outer values.
            state.yield(HatOperator.parentScope(parent), HatOperator.parentObject(parent));
        }

        @Override
        public Tree flip() {
            return state.flip();
        }
    }
}
