/*
 * Represents a property access in the syntax tree: an optional target node, a name and an optional
 * bracketed argument list. The hash is computed once in the constructor from the same four values
 * that equals compares. The source location takes part in neither, so nodes parsed at different
 * places compare equal.
 */
package net.elsaza.pipes.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.elsaza.pipes.util.Escapes;
import net.elsaza.pipes.util.Iterables;

public class PropertyNode implements AstNode {
    private static final long serialVersionUID = 1L;
    private final SourceLocation location;
    private final AstNode target;
    private final String name;
    /**
     * Kept apart from args so that empty brackets differ from no brackets: hasArgs true with no
     * args prints name[], while false prints just name.
     */
    private final boolean hasArgs;
    private final List<AstNode> args;
    /**
     * Cached from target, name, hasArgs and args, so it matches equals only while the args list is
     * left unchanged after construction.
     */
    private final int _hash;

    public PropertyNode(SourceLocation location, AstNode target, String name) {
        this(location, target, name, false);
    }

    public PropertyNode(SourceLocation location, AstNode target, String name, boolean hasArgs, AstNode... args) {
        this(location, target, name, hasArgs, Arrays.asList(args));
    }

    public PropertyNode(SourceLocation location, AstNode target, String name, boolean hasArgs, List<? extends AstNode> args) {
        this.location = location;
        this.target = target;
        this.name = name;
        this.hasArgs = hasArgs;
        // Copies the incoming list, so later changes to the caller's list or varargs array do not
        // reach this node.
        this.args = new ArrayList<>(args);

        this._hash = Objects.hash(this.target, this.name, this.hasArgs, this.args);
    }

    public static PropertyNode defaultProperty(SourceLocation location) {
        // Both name and target are null, which toStringPropOnly prints as _.
        return new PropertyNode(location, null, null, false, Collections.emptyList());
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }

    public AstNode getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }

    public boolean hasArgs() {
        return hasArgs;
    }

    public List<AstNode> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        String propV = toStringPropOnly();
        // A target printing as a gives a->name, and a target that is itself a PropertyNode with a
        // target chains further, as in a->b->name.
        if (target != null)
            propV = target + "->" + propV;
        return propV;
    }

    public String toStringPropOnly() {
        StringBuilder v = new StringBuilder();
        // A null name prints as "_"; other names as the parser reads them back, so the name _ in backticks.
        v.append(name == null ? "_" : name.equals("_") ? "`_`" : Escapes.formatIdentifier(name));
        if (hasArgs) {
            v.append("[");
            v.append(Iterables.join(", ", args));
            v.append("]");
        }
        return v.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyNode that = (PropertyNode) o;
        return Objects.equals(target, that.target) &&
                Objects.equals(name, that.name) &&
                Objects.equals(hasArgs, that.hasArgs) &&
                Objects.equals(args, that.args);
    }


    @Override
    public int hashCode() {
        return _hash;
    }
}
