/*
 * Routes the state, merger and evaluation calls of a scalar expression by its level. Unbound
 * expressions get no-op state and merging, and evaluate with null data. Scalar-level expressions
 * keep only the value from the latest yield, wrapped in an AnyTree, and the merger hands back the
 * most recently added tree. Every other level defers to the subclass's Safe methods.
 */
package net.elsaza.pipes;

import java.util.LinkedList;

import net.elsaza.pipes.types.Level;

public abstract class BaseScalar<T> implements Scalar<T> {
    private static final long serialVersionUID = 1L;

    public abstract State newStateSafe(int levels);
    public abstract Merger newMergerSafe();
    public abstract T evalSafe(Scope scope, Tree tree, WindowBounds bounds);

    /**
     * The order matters: the unbound check runs before the scalar check, so an expression both
     * levels accept gets a NoState.
     */
    public final State newState(int levels) {
        if (isUnbound()) return new NoState();
        if (isScalar()) return new AnyState(this);
        return newStateSafe(levels);
    }

    private boolean isScalar() {
        return Level.SCALAR.accepts(this);
    }

    private boolean isUnbound() {
        return Level.UNBOUND.accepts(this);
    }

    public final Merger newMerger() {
        if (isUnbound()) return new NoMerger();
        if (isScalar()) return new AnyMerger();
        return newMergerSafe();
    }

    public final T eval(Scope scope, Tree tree, WindowBounds bounds) {
        // Tree and bounds are ignored here; evaluation runs against the scope alone, with null
        // data.
        if (isUnbound()) return eval(scope, null);
        // The tree must be an AnyTree, as AnyState.flip and AnyMerger.get produce; any other Tree
        // type fails the cast.
        if (isScalar()) return (T)((AnyTree)tree).any();
        return evalSafe(scope, tree, bounds);
    }

    public static class NoState implements State {
        public void yield(Scope scope, Object data) {
        }

        public Tree flip() {
            return new NoTree();
        }
    }

    public static class NoTree implements Tree {
        private static final long serialVersionUID = 1L;

        /**
         * Shared empty tree that NoMerger.get returns.
         */
        public static final NoTree INSTANCE = new NoTree();

        private NoTree() {
        }
    }

    public static class NoMerger extends Merger.Base<NoTree> {
        @Override
        public void addQ(NoTree result) {
        }

        @Override
        public void removeQ(NoTree result) {
        }

        @Override
        public void clear() {
        }

        @Override
        public NoTree get() {
            return NoTree.INSTANCE;
        }
    }

    public static class AnyState implements State {
        private final Scalar<?> scalar;
        private Object any;

        public AnyState(Scalar<?> scalar) {
            this.scalar = scalar;
            this.any = null;
        }

        public void yield(Scope scope, Object data) {
            // Each yield overwrites the previous value, so flip reports only the last one.
            this.any = scalar.eval(scope, data);
        }

        public Tree flip() {
            return new AnyTree(any);
        }
    }

    public static class AnyMerger extends Merger.Base<AnyTree> {
        private final LinkedList<AnyTree> list = new LinkedList<>();

        @Override
        public void addQ(AnyTree result) {
            list.addLast(result);
        }

        @Override
        public void removeQ(AnyTree result) {
            // Removes the first equal entry and leaves any later duplicates in place.
            list.remove(result);
        }

        @Override
        public void clear() {
            list.clear();
        }

        @Override
        public AnyTree get() {
            // With trees A then B added, get returns B. An empty list yields an AnyTree wrapping
            // null.
            if (list.size() > 0)
                return list.getLast();
            return new AnyTree(null);
        }
    }

    public static class AnyTree implements Tree {
        private static final long serialVersionUID = 1L;

        private final Object any;

        public AnyTree(Object any) {
            this.any = any;
        }

        public Object any() {
            return any;
        }
    }
}
