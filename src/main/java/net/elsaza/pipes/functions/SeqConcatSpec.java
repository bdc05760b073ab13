/*
 * Works out the result type of concatenating two seqs, which SeqOps.add reads through isRow. When
 * both argument types hold rows with fields, the result is a row; otherwise it is a plain seq
 * whose element type is Type.min of the two element types.
 */
package net.elsaza.pipes.functions;

import java.io.Serializable;
import java.util.Arrays;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.ConcatIterable;

public class SeqConcatSpec implements TypedCacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;

    private final Type type;

    public SeqConcatSpec(ArgQueue args) throws PipeException {
        this(makeType(args.copy()));
    }

    public SeqConcatSpec(Type type) {
        this.type = type;
    }

    private static Type makeType(ArgQueue copy) throws PipeException {
        // The two seq expressions are read from the copy in order, left operand first, so the left
        // row's clauses lead the result.
        return inferType(copy.expression(Type.SEQ).get().type(), copy.expression(Type.SEQ).get().type());
    }

    public static Type inferType(Type a, Type b) throws PipeException {
        RowType ta = getRowType(a);
        RowType tb = getRowType(b);
        // If either side lacks a row with fields, both are treated as plain seqs; an argument with
        // no seq type at all throws in getSeqType.
        if (ta == null || tb == null) return treatAsSeqs(a, b);
        // The timestamp and group clauses come from a only; the select clause lists a's select
        // fields followed by every field of b.
        return new RowType(
                new RowFields(ta.fields().timestamp(),
                        ta.fields().group(),
                        new ClauseInfo(new ConcatIterable<>(Arrays.asList(ta.fields().select(), tb.fields())))));
    }

    private static Type treatAsSeqs(Type a, Type b) throws PipeException {
        SeqType ta = getSeqType(a);
        SeqType tb = getSeqType(b);
        return new SeqType(Type.min(ta.type(), tb.type()));
    }

    private static SeqType getSeqType(Type type) throws PipeException {
        SeqType seq = Type.extract(type, SeqType.class);
        if (seq == null)
            throw new PipeException("Unable to extract seq type from: %s", type);
        return seq;
    }

    private static RowType getRowType(Type type) throws PipeException {
        RowType row = Type.extract(type, RowType.class);
        if (row == null || row.fields() == null) return null;
        return row;
    }

    @Override
    public Type type() {
        return type;
    }

    /**
     * True when the inferred type contains a row, which tells add to build an ArrayRow.
     */
    public boolean isRow() {
        return Type.extract(type, RowType.class) != null;
    }

    @Override
    public String toString() {
        return "";
    }
}
