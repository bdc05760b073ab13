package net.elsaza.pipes;

import java.util.Deque;
import java.util.LinkedList;

/**
 * A full merger written as a SimpleMerger: pushes add the tree, pops remove the oldest one.
 */
public interface Merger extends FullMerger {
    /**
     * Keeps the pushed trees so pop can remove the oldest. Subclasses clear only their own state.
     */
    abstract class Base<T extends Tree> extends SimpleMerger.Base<T> implements Merger {
        private final Deque<Tree> trees = new LinkedList<>();

        @Override
        public void push(Tree tree) {
            trees.add(tree);
            add(tree);
        }

        @Override
        public void pop() {
            remove(trees.remove());
        }
    }
}
