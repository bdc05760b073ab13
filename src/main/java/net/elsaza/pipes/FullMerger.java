package net.elsaza.pipes;

import java.util.Deque;
import java.util.LinkedList;

/**
 * A merger that can also take trees out again, oldest first, as a sliding window needs.
 */
public interface FullMerger extends InsertMerger {
    /**
     * Removes the oldest tree still in the merger.
     */
    void pop();

    static void popMany(FullMerger[] mergers) {
        for (FullMerger merger : mergers)
            merger.pop();
    }

    abstract class Base<T extends Tree> extends InsertMerger.Base<T> implements FullMerger {
    }

    /**
     * Keeps the pushed trees in order, so popQ receives the tree that leaves.
     */
    abstract class Queued<T extends Tree> extends Base<T> {
        private final Deque<T> queue = new LinkedList<>();

        public abstract void popQ(T tree);

        public abstract void clearQ();

        @Override
        @SuppressWarnings("unchecked")
        public void push(Tree tree) {
            queue.add((T) tree);
            super.push(tree);
        }

        @Override
        public void pop() {
            popQ(queue.remove());
        }

        @Override
        public void clear() {
            queue.clear();
            clearQ();
        }
    }
}
