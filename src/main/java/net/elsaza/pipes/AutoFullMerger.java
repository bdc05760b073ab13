package net.elsaza.pipes;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Makes a full merger of an insert merger: it keeps the pushed trees, and a pop clears the insert
 * merger and pushes the remaining trees again.
 */
public class AutoFullMerger implements FullMerger {
    private final InsertMerger merger;
    private final Deque<Tree> trees = new LinkedList<>();

    public AutoFullMerger(InsertMerger merger) {
        this.merger = merger;
    }

    @Override
    public void push(Tree tree) {
        trees.add(tree);
        merger.push(tree);
    }

    @Override
    public void pop() {
        trees.remove();
        merger.clear();
        for (Tree tree : trees)
            merger.push(tree);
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
}
