/*
 * Wraps a HyperLogLog so it can be handed between states, mergers and eval as a Tree.
 */
package net.elsaza.pipes.aggregations.dcount;

import net.elsaza.pipes.Tree;

public class HLLTree implements Tree {
    private static final long serialVersionUID = 1L;
    private final HyperLogLog log;

    public HyperLogLog log() {
        return log;
    }

    public HLLTree(HyperLogLog log) {
        this.log = log;
    }

}
