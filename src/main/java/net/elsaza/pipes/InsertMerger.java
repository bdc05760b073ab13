package net.elsaza.pipes;

/**
 * Combines the trees pushed into it; trees are never taken out again, except all at once by
 * clear().
 */
public interface InsertMerger {
    void push(Tree tree);

    void clear();

    Tree get();

    /**
     * Pushes trees[i] into mergers[i].
     */
    static void pushMany(InsertMerger[] mergers, Tree[] trees) {
        for (int i = 0; i < mergers.length; i++)
            mergers[i].push(trees[i]);
    }

    static void clearMany(InsertMerger[] mergers) {
        for (InsertMerger merger : mergers)
            merger.clear();
    }

    static Tree[] getMany(InsertMerger[] mergers) {
        Tree[] trees = new Tree[mergers.length];
        for (int i = 0; i < mergers.length; i++)
            trees[i] = mergers[i].get();
        return trees;
    }

    /**
     * Casts pushed trees to the tree class of the aggregation.
     */
    abstract class Base<T extends Tree> implements InsertMerger {
        public abstract void pushQ(T tree);

        @Override
        public abstract T get();

        @Override
        @SuppressWarnings("unchecked")
        public void push(Tree tree) {
            pushQ((T) tree);
        }
    }
}
