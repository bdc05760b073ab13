package net.elsaza.pipes;

import java.util.Deque;
import java.util.LinkedList;

/**
 * A merger that adds and removes single given trees. makeFullMerger and makeInsertMerger turn it
 * into the mergers aggregations return.
 */
public interface SimpleMerger {
    void add(Tree tree);

    void remove(Tree tree);

    void clear();

    Tree get();

    /**
     * Pops remove the oldest pushed tree from the merger.
     */
    static FullMerger makeFullMerger(SimpleMerger merger) {
        return new FullMerger() {
            private final Deque<Tree> trees = new LinkedList<>();

            @Override
            public void push(Tree tree) {
                trees.add(tree);
                merger.add(tree);
            }

            @Override
            public void pop() {
                merger.remove(trees.remove());
            }

            @Override
            public void clear() {
                trees.clear();
                merger.clear();
            }

            @Override
            public Tree get() {
                return merger.get();
            }
        };
    }

    static InsertMerger makeInsertMerger(SimpleMerger merger) {
        return new InsertMerger() {
            @Override
            public void push(Tree tree) {
                merger.add(tree);
            }

            @Override
            public void clear() {
                merger.clear();
            }

            @Override
            public Tree get() {
                return merger.get();
            }
        };
    }

    /**
     * Casts the trees to the tree class of the aggregation.
     */
    abstract class Base<T extends Tree> implements SimpleMerger {
        public abstract void addQ(T tree);

        public abstract void removeQ(T tree);

        @Override
        public abstract T get();

        @Override
        @SuppressWarnings("unchecked")
        public void add(Tree tree) {
            addQ((T) tree);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void remove(Tree tree) {
            removeQ((T) tree);
        }
    }
}
