/*
 * A tree of optional names that destructures a nested value: a node may carry a name, a list of
 * children, or both. modify flattens a value into a row with one slot per name, bind maps the same
 * names to AST nodes of a call, and decideType builds the matching row type of named fields. All
 * three walks visit names in the same order, the node's own name first and then its children left
 * to right. That shared order is why the cached size, the count of names in a subtree, tells each
 * child how many slots it takes.
 */
package net.elsaza.pipes.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.CallNode;
import net.elsaza.pipes.ast.LiteralNode;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

@Export(".argmod")
@Help(omit = true)
public class ArgumentModifier implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final List<ArgumentModifier> children;
    /**
     * Count of non-null names in this node and all its descendants, fixed at construction; it is
     * the width of the row modify produces.
     */
    private final int size;

    public ArgumentModifier(String name) {
        this(name, null);
    }

    public ArgumentModifier(List<ArgumentModifier> children) {
        this(null, children);
    }

    /**
     * The name comes from a string constant read first, and the children from an array of further
     * modifiers read after it from the same queue.
     */
    public ArgumentModifier(ArgQueue queue) throws PipeException {
        this(queue.constantValue(Type.STRING).getSafe(), Arrays.asList(queue.array(ArgumentModifier.class)));
    }

    private ArgumentModifier(String name, List<ArgumentModifier> children) {
        this.name = name;
        this.children = children;
        this.size = makeSize(name, children);
    }

    /**
     * Example: a(b, c(d)) counts a, b, c and d, giving 4; an unnamed (x, y) counts only its
     * children, giving 2.
     */
    private int makeSize(String name, List<ArgumentModifier> children) {
        int result = name != null ? 1 : 0;
        if (children != null) {
            for (ArgumentModifier argumentModifier : children) {
                result += argumentModifier.size();
            }
        }
        return result;
    }

    public int size() {
        return size;
    }

    /**
     * Example: the pattern (a, b) applied to the row [1, 2] gives [1, 2], while p(a, b) gives
     * [row, 1, 2], with the whole value first.
     */
    public Row modify(Object value) {
        Object[] args = new Object[size];
        modify(args, 0, value);
        return new ArrayRow(args);
    }

    /**
     * Writes the value at slot i if this node is named, then hands each child the offset just past
     * the slots of the children before it.
     */
    private void modify(Object[] args, int i, Object value) {
        if (name != null)
            args[i++] = value;

        if (children != null && children.size() > 0) {
            Row row = value instanceof Row ? (Row) value : null;
            for (int j = 0; j < children.size(); j++) {
                ArgumentModifier child = children.get(j);
                // A child gets element j only when the value is a Row long enough to have it;
                // otherwise it gets null, so a short row or a non-row fills the remaining slots
                // with nulls instead of failing.
                child.modify(args, i, row != null && j < row.size() ? row.get(j) : null);
                i += child.size();
            }
        }
    }

    /**
     * Binds the names of the children to the nodes of a call, one child per node; the counts must
     * match. A name stands for its node, and child j of a pattern for node[j].
     */
    public Map<String, AstNode> bind(List<AstNode> nodes) throws PipeException {
        int count = children != null ? children.size() : 0;
        PipeException.check(nodes.size() == count, "Expected %d argument(s) for %s, found %d", count, this, nodes.size());
        Map<String, AstNode> names = new LinkedHashMap<>();
        for (int j = 0; j < count; j++)
            children.get(j).bind(nodes.get(j), names);
        return names;
    }

    /**
     * Child j is bound to a new .get call on the parent node with the literal index j, so nested
     * names stand for element expressions, e.g. the d in c(d) becomes .get(node, 0).
     */
    private void bind(AstNode node, Map<String, AstNode> names) {
        if (name != null)
            names.put(name, node);
        if (children != null)
            for (int j = 0; j < children.size(); j++)
                children.get(j).bind(new CallNode(node.getLocation(), ".get", node, LiteralNode.newAuto(j)), names);
    }

    /**
     * The fields come out in the same order as the slots of modify, so a row built by modify
     * matches this type.
     */
    public RowType decideType(Type<?> type) throws PipeException {
        List<FieldInfo> fields = new ArrayList<>();
        decideType(type, fields);
        return new RowType(new RowFields(new ClauseInfo(fields)));
    }

    /**
     * Unlike modify, a pattern node here is strict: the type must extract as a row type with known
     * fields, and its field count must equal the child count, or a PipeException is thrown.
     */
    private void decideType(Type<?> type, List<FieldInfo> fields) throws PipeException {
        if (name != null)
            fields.add(new FieldInfo(name, type));

        if (children != null && children.size() > 0) {
            RowType rowType = Type.extract(type, RowType.class);
            if (rowType == null || rowType.fields() == null)
                throw new PipeException("Unable to expand type '%s' as %s: not a row type", type, this);
            RowFields fieldTypes = rowType.fields();
            if (fieldTypes.size() != children.size())
                throw new PipeException("Unable to expand type '%s' as %s: different sizes", type, this);
            for (int j = 0; j < children.size(); j++) {
                ArgumentModifier child = children.get(j);
                child.decideType(fieldTypes.type(j), fields);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (name != null)
            result.append(name);

        if (children != null && children.size() > 0) {
            // Example: a named pattern prints as p(a, b) and an unnamed one as (a, b).
            result.append('(').append(Iterables.join(", ", children)).append(')');
        }

        return result.toString();
    }
}
