package net.elsaza.pipes.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.SourceLocation;

/**
 * An argument node with annotations, written {@code #name node}. The annotations are read before
 * the argument, which is compiled without them.
 */
public class FunctionArgument implements AstNode {
    private static final long serialVersionUID = 1L;
    private final AstNode node;
    private final Set<String> annotations;

    public FunctionArgument(AstNode node, Collection<String> annotations) {
        this.node = node;
        this.annotations = Collections.unmodifiableSet(new LinkedHashSet<>(annotations));
    }

    /** The node without annotations; null stays null. */
    public static AstNode filterAnnotations(AstNode node) {
        while (node instanceof FunctionArgument)
            node = ((FunctionArgument) node).node;
        return node;
    }

    /** The annotations of the node, empty for a plain node or null. */
    public static Set<String> listAnnotations(AstNode node) {
        Set<String> set = new LinkedHashSet<>();
        while (node instanceof FunctionArgument) {
            set.addAll(((FunctionArgument) node).annotations);
            node = ((FunctionArgument) node).node;
        }
        return set;
    }

    @Override
    public SourceLocation getLocation() {
        return node.getLocation();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (String annotation : annotations)
            b.append('#').append(annotation).append(' ');
        return b.append(node).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FunctionArgument that = (FunctionArgument) o;
        return node.equals(that.node) && annotations.equals(that.annotations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(node, annotations);
    }
}
