package net.elsaza.pipes;

/**
 * Aggregates an expression by keeping any one of its values: the one of the latest event. States
 * keep the value across flips, and mergers give the tree pushed last.
 */
public final class AnyExpr {
    private AnyExpr() {
    }

    public static Object evalTree(AnyTree tree) {
        return tree != null ? tree.value : null;
    }

    public static class AnyTree implements Tree {
        private static final long serialVersionUID = 1L;

        private final Object value;

        public AnyTree(Object value) {
            this.value = value;
        }
    }

    public static class AnyState implements State {
        private final Evaluable<?> expr;
        private Object value = null;

        public AnyState(Evaluable<?> expr) {
            this.expr = expr;
        }

        @Override
        public void yield(Scope parent, Object obj) {
            value = expr.eval(parent, obj);
        }

        @Override
        public Tree flip() {
            return new AnyTree(value);
        }
    }

    /**
     * Pops remove the oldest tree, so the newest stays the result until every tree is popped; a
     * count of the pushed trees is all that is kept besides it.
     */
    public static class AnyMerger implements FullMerger {
        private Tree last = null;
        private long count = 0;

        @Override
        public void push(Tree tree) {
            last = tree;
            count++;
        }

        @Override
        public void pop() {
            if (--count == 0)
                last = null;
        }

        @Override
        public void clear() {
            last = null;
            count = 0;
        }

        @Override
        public Tree get() {
            return count > 0 ? last : new AnyTree(null);
        }
    }
}
