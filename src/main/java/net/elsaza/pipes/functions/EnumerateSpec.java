/*
 * Computes, at declaration time, the type of an enumerate call, in which each value is paired with
 * a numeric index in a row whose fields are named index and value. The argument is read from a
 * copy of the queue, so the caller's queue is not advanced here. A seq of T becomes a seq of such
 * rows with value typed T. A row type with known fields instead keeps its shape, with every
 * field's type replaced by an index/value row of that type.
 */
package net.elsaza.pipes.functions;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.TypedConstant;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Preconditions;

public class EnumerateSpec extends TypedConstant {
    private static final long serialVersionUID = 1L;

    public EnumerateSpec(ArgQueue args) throws PipeException {
        super(resolveType(args.copy()));
    }

    private static Type resolveType(ArgQueue args) throws PipeException {
        Expression<Iterable> expr = args.expression(Type.SEQ).get();
        RowType rowType = Type.extract(expr.type(), RowType.class);
        // The row form is used only when the field list is known; otherwise the expression is
        // treated as a seq.
        if (rowType != null && rowType.fields() != null)
            return resolveRow(rowType);
        return resolveSeq(expr);
    }

    private static Type resolveSeq(Expression<Iterable> expr) {
        // The argument was read as Type.SEQ: one of unknown type (object) is a seq of objects, and
        // a missing seq type means an inconsistency.
        SeqType seqType = Type.extract(Type.OBJECT.equals(expr.type()) ? Type.SEQ : expr.type(), SeqType.class);
        Preconditions.checkNotNull(seqType, "BUG: must be seq");
        return new SeqType(single(seqType.type()));
    }

    private static Type resolveRow(RowType row) {
        return new RowType(new RowFields(resolveClause(row.fields().timestamp()), resolveClause(row.fields().group()),
                resolveClause(row.fields().select())));
    }

    /**
     * Keeps field names and order, changing only each field's type.
     */
    private static ClauseInfo resolveClause(ClauseInfo clause) {
        List<FieldInfo> newFields = new ArrayList<>();
        for (FieldInfo field : clause)
            newFields.add(new FieldInfo(field.name(), single(field.type())));
        return new ClauseInfo(newFields);
    }

    private static RowType single(Type firstType) {
        return new RowType(new RowFields(
                new ClauseInfo(new FieldInfo("index", Type.NUMBER), new FieldInfo("value", firstType))));
    }
}
