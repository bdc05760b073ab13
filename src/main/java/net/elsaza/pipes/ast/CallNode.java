/*
 * Represents one named call in the parsed query as a name and an ordered argument list. Equality
 * and the hash cover the name and the arguments only, so two calls written at different places
 * compare equal, and toString prints the call back as query text.
 */
package net.elsaza.pipes.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import net.elsaza.pipes.util.Escapes;
import net.elsaza.pipes.util.Iterables;

/**
 * A call of a function, operator, clause or pipe by name; prints as <code>name(args)</code>.
 */
public class CallNode implements AstNode {
    private static final long serialVersionUID = 1L;
    /** Names the grammar reads without quotes, such as <code>abs</code>, <code>.add</code>, <code>@take</code>, <code>@@0#</code>. */
    private static final Pattern PLAIN_NAME = Pattern.compile("[.@]?@?[A-Za-z_][A-Za-z0-9_.]*|@@[0-9]+#");
    private final SourceLocation location;
    private final String name;
    private final List<AstNode> args;
    private final int _hash;

    public CallNode(SourceLocation location, String name, AstNode... args) {
        this(location, name, Arrays.asList(args));
    }

    public CallNode(SourceLocation location, String name, List<? extends AstNode> args) {
        this.location = location;
        this.name = name;
        // The arguments are copied, so later changes to the caller's list do not reach this node.
        this.args = new ArrayList<>(args);
        // The hash is computed once here from the same two fields that equals compares.
        this._hash = Objects.hash(this.name, this.args);
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public List<AstNode> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // A name outside PLAIN_NAME, such as one containing a space, is escaped by
        // Escapes.formatIdentifier instead of printed bare.
        String plain = PLAIN_NAME.matcher(name).matches() ? name : Escapes.formatIdentifier(name);
        return plain + "(" + Iterables.join(", ", args) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallNode that = (CallNode) o;
        return Objects.equals(name, that.name) && Objects.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return _hash;
    }
}
