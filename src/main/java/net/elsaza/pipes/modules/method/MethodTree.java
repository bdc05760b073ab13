/*
 * Holds one tree per method argument, in the same order as the arguments.
 */
package net.elsaza.pipes.modules.method;

import net.elsaza.pipes.Tree;

public class MethodTree implements Tree {
    private static final long serialVersionUID = 1L;

    public final Tree[] trees;

    public MethodTree(Tree... trees) {
        this.trees = trees;
    }

}
