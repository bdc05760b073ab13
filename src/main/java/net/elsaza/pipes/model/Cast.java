/*
 * Expression wrapper that converts its operand's result with Type.cast, at scalar level through
 * eval(scope, row) and at aggregation level through the tree-based eval. It keeps the operand's
 * level, ttl and property visits, and adds a fixed cost to its weight. In aggregation, MyState,
 * MyTree and MyMerger wrap the operand's own state, tree and merger one to one, holding no value
 * of their own. The cast is applied only when the tree-based eval unwraps MyTree and evaluates the
 * operand's tree.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.Hintable;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SimpleMerger;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Type;

public class Cast<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;
    private final Expression<?> operand;
    private final Type<T> type;

    public Cast(Expression<?> operand, Type<T> type) throws PipeException {
        // The operand is hinted before it is stored, so a Hintable operand of a wider type is
        // narrowed to the target type.
        this.operand = maybeHint(operand, type);
        this.type = type;
    }

    /**
     * A Hintable operand not yet of the type, such as a property of unknown type, narrowed to it;
     * its values that are not of the type then read as null.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Expression<?>> E maybeHint(E operand, Type<?> type) throws PipeException {
        // The hint is skipped when the operand's type is already assignable to the target, so
        // narrowing happens only when it is needed.
        if (operand instanceof Hintable && !operand.type().isAssignableTo(type))
            return (E) ((Hintable) operand).hint(type);
        return operand;
    }

    public static String makeString(Type<?> type, Object operand) {
        return type.makeString(operand);
    }

    @Override
    public State newState(int level) {
        return new MyState(Level.asAggregation(operand).newState(level));
    }

    @Override
    public FullMerger newMerger() {
        return SimpleMerger.makeFullMerger(new MyMerger(Level.asAggregation(operand).newMerger()));
    }

    @Override
    public InsertMerger newInsertMerger() {
        return SimpleMerger.makeInsertMerger(new MyMerger(Level.asAggregation(operand).newMerger()));
    }

    @Override
    public Type<T> type() {
        return type;
    }

    @Override
    public Level level() {
        return operand.level();
    }

    @Override
    public T eval(Scope scope, Object row) {
        // The operand is evaluated as a scalar, and only its result is passed to type.cast.
        return type.cast(Level.asScalar(operand).eval(scope, row));
    }

    @Override
    public long ttl() {
        return operand.ttl();
    }

    @Override
    public long weight() {
        // The cast adds a fixed 8 to the operand's weight, e.g. an operand of weight 10 gives 18.
        return operand.weight() + 8;
    }

    public void validate(ValidationContext ctx) throws PipeException {
        ctx.defer(operand);
    }

    @Override
    public String toString() {
        return makeString(type, operand);
    }

    @Override
    public T eval(Scope scope, Tree state, WindowBounds bounds) {
        // The tree must be a MyTree made by MyState.flip or MyMerger.get; any other tree fails
        // this cast with a ClassCastException.
        MyTree<T> myTree = (MyTree<T>) state;
        return type.cast(Level.asAggregation(operand).eval(scope, myTree.operand, bounds));
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return operand.visit(scope, visitor);
    }

    private class MyState implements State {
        private final State operand;

        public MyState(State operand) {
            this.operand = operand;
        }

        @Override
        public void yield(Scope scope, Object row) {
            operand.yield(scope, row);
        }

        @Override
        public Tree flip() {
            return new MyTree<>(operand.flip());
        }
    }

    private static class MyTree<T> implements Tree {
        private static final long serialVersionUID = 1L;
        private final Tree operand;

        public MyTree(Tree operand) {
            this.operand = operand;
        }
    }

    private class MyMerger extends SimpleMerger.Base<MyTree<T>> {
        private final FullMerger merger;

        private MyMerger(FullMerger merger) {
            this.merger = merger;
        }

        @Override
        public void addQ(MyTree<T> subResult) {
            // Only the wrapped operand tree is passed on, so the inner merger works on the
            // operand's own trees.
            merger.push(subResult.operand);
        }

        @Override
        public void removeQ(MyTree<T> subResult) {
            // The given sub-result is not used; removal is left entirely to the inner merger's
            // pop.
            merger.pop();
        }

        public void clear() {
            merger.clear();
        }

        @Override
        public MyTree<T> get() {
            // The merged tree is wrapped again, so the tree-based eval can unwrap it like one that
            // came from flip.
            return new MyTree<>(merger.get());
        }
    }
}
