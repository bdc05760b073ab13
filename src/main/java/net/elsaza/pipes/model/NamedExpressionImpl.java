/*
 * Wraps an expression with a field name for a select and forwards evaluation to the expression
 * through delegate. When expand is set, it stands for all the fields of a row-typed value instead
 * of one field. info and size report either one field or the row's fields. The evalUnsafe methods
 * write one slot, or one slot per field, into an UnsafeRow and return the next free index.
 * makeExpanded makes an expanding copy and checks at once that the type is a row.
 */
package net.elsaza.pipes.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.ForwardingExpression;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.UnsafeRow;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;
import net.elsaza.pipes.util.Iterables;

/**
 * A field of a select: ".namedfield(expr, "name")" prints as "expr as name". Without a name, the
 * name comes from makeName.
 */
@Export(".namedfield")
@Help(omit = true)
@SuppressWarnings({"rawtypes", "unchecked"})
public class NamedExpressionImpl extends ForwardingExpression implements NamedExpression {
    private static final long serialVersionUID = 1L;

    private final Expression expr;
    private final String name;
    private final boolean expand;

    public NamedExpressionImpl(ArgQueue args) throws PipeException {
        // Reads the expression first, then the constant name.
        this(args.expression(Type.OBJECT).get(), args.constantValue(Type.STRING).get());
    }

    public NamedExpressionImpl(Expression expr) {
        // The name comes from makeName: a named expression keeps its original name, and any other
        // expression uses its printed form.
        this(expr, makeName(expr));
    }

    public NamedExpressionImpl(Expression expr, String name) {
        this(expr, name, false);
    }

    public NamedExpressionImpl(Expression expr, String name, boolean expand) {
        this.expr = expr;
        this.name = name;
        this.expand = expand;
    }

    /** The field name of a value: its own name when it is named, else how it prints. */
    public static String makeName(Object obj) {
        if (obj instanceof NamedExpression) return ((NamedExpression) obj).originalName();
        // String.valueOf prints a null value as "null".
        return String.valueOf(obj);
    }

    @Override
    public String originalName() {
        return name;
    }

    @Override
    public boolean expand() {
        return expand;
    }

    private RowFields rowFields() {
        return RowType.getFields(type());
    }

    @Override
    public List<FieldInfo> info() {
        // Without expansion there is exactly one field, with this name and the expression's type.
        if (!expand) return Collections.singletonList(new FieldInfo(name, type()));
        List<FieldInfo> list = new ArrayList<>();
        RowFields fields = rowFields();
        // A type with no row fields gives an empty list here and size 0; makeExpanded rejects such
        // a type.
        if (fields != null) Iterables.addAll(list, fields);
        return list;
    }

    @Override
    public int size() {
        if (!expand) return 1;
        RowFields fields = rowFields();
        return fields != null ? fields.size() : 0;
    }

    @Override
    public NamedExpression makeExpanded() throws PipeException {
        NamedExpressionImpl expanded = new NamedExpressionImpl(expr, name, true);
        // Validates immediately, so a non-row expansion fails when it is created rather than when
        // it is evaluated.
        expanded.validateExpansionOfRawTypes();
        return expanded;
    }

    @Override
    public void validateExpansionOfRawTypes() throws PipeException {
        // Passes when expansion is off or the type has row fields.
        PipeException.check(!expand || rowFields() != null,
                "Only rows can be expanded; '%s' is %s", expr, type());
    }

    @Override
    public int evalUnsafe(Scope scope, Object obj, UnsafeRow row, int index) {
        // Both evalUnsafe forms evaluate and then hand the value to write, which returns the index
        // after the last slot used.
        return write(eval(scope, obj), row, index);
    }

    @Override
    public int evalUnsafe(Scope scope, Tree tree, WindowBounds bounds, UnsafeRow row, int index) {
        return write(eval(scope, tree, bounds), row, index);
    }

    /** An expanded value fills one slot per field; a missing field gives null. */
    private int write(Object value, UnsafeRow row, int index) {
        if (!expand) {
            row.set(index, value);
            return index + 1;
        }
        // A value that is not a Row fills every slot with null. Take size 3 and a row of 2 values:
        // slots index and index+1 get the values, index+2 gets null, and the method returns
        // index+3.
        Row values = value instanceof Row ? (Row) value : null;
        int size = size();
        for (int i = 0; i < size; i++)
            row.set(index + i, values != null && i < values.size() ? values.get(i) : null);
        return index + size;
    }

    @Override
    public Expression delegate() {
        return expr;
    }

    @Override
    public String toString() {
        if (expand) return ".expand(" + expr + ")";
        // Prints the bare expression when the name equals its default name, so a field named after
        // itself shows no "as".
        if (name.equals(makeName(expr))) return expr.toString();
        return expr + " as " + Escapes.formatIdentifier(name);
    }
}
