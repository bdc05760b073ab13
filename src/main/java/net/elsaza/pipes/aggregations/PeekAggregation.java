/*
 * Feeds an inner aggregation with a per-event value instead of the event itself. For each event,
 * MyState evaluates the scalar and yields the result to the inner state as the new event, under a
 * child Scope that keeps the original event one level up. The inner aggregation is compiled
 * against a child source whose row type is the scalar's type. Merging, flipping, evaluation, level
 * and weight are all delegated to it.
 */
package net.elsaza.pipes.aggregations;

import net.elsaza.pipes.Aggregation;
import net.elsaza.pipes.ArgQueue;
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
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

@Export(".peek")
@Help(key="operator-peek")
public class PeekAggregation implements Aggregation {
    private static final long serialVersionUID = 1L;

    private final Scalar scalar;
    private final Aggregation aggregation;

    public PeekAggregation(ArgQueue queue) throws PipeException {
        this.scalar = queue.scalar(Type.OBJECT).get();
        this.aggregation = queue
                .withContext(queue.context().newChildSource(
                        queue.metadata().withType(scalar.type())))
                .aggregation(Type.OBJECT).get();
        // Rejects any argument that Level.SCALAR accepts, naming that argument in the message.
        PipeException.check(!Level.SCALAR.accepts(aggregation),
                "This implementation does not accept a scalar as argument: %s", aggregation);
    }

    @Override
    public State newState(int flips) {
        return new MyState(aggregation.newState(flips));
    }

    @Override
    public FullMerger newMerger() {
        return aggregation.newMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        return aggregation.newInsertMerger();
    }

    @Override
    public Type type() {
        return aggregation.type();
    }

    @Override
    public Level level() {
        return aggregation.level();
    }

    @Override
    public long ttl() {
        // Kept for the longer of the scalar's and the inner aggregation's lifetimes.
        return Math.max(scalar.ttl(), aggregation.ttl());
    }

    @Override
    public long weight() {
        return aggregation.weight();
    }

    public void validate(ValidationContext context) throws PipeException {
        // Both children are deferred to the caller's context.
        context.defer(aggregation, scalar);
    }

    @Override
    public String toString() {
        return "(" + scalar + "->(" + aggregation + "))";
    }

    @Override
    public Object eval(Scope parent, Tree tree, WindowBounds bounds) {
        return aggregation.eval(parent, tree, bounds);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        scalar.visit(parent, visitor);
        // The scalar is visited in the outer scope and the inner aggregation in a child scope,
        // matching the scope it sees at yield time.
        return PropertyVisitor.visitChildScope(parent, visitor, aggregation);
    }

    private class MyState implements State {
        private final State state;

        public MyState(State state) {
            this.state = state;
        }

        @Override
        public void yield(Scope parent, Object obj) {
            Object value = scalar.eval(parent, obj);
            // new Scope(parent, obj) nests the original event as the enclosing scope, so the inner
            // aggregation sees value as its event and obj one level up.
            state.yield(new Scope(parent, obj), value);
        }

        @Override
        public Tree flip() {
            return state.flip();
        }
    }
}
