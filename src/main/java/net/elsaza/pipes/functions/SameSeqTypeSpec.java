package net.elsaza.pipes.functions;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

/**
 * Declares a function result of the same seq type as its first argument, e.g. for except, retain,
 * repeat and slice.
 */
public class SameSeqTypeSpec implements TypedCacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;

    private final Type type;

    public SameSeqTypeSpec(ArgQueue args) throws PipeException {
        this(args.copy().expression(Type.SEQ).get().type());
    }

    public SameSeqTypeSpec(Type type) throws PipeException {
        this.type = getSeqType(type);
    }

    /**
     * A type with no seq inside is a PipeException here, so type is never null. An argument of
     * unknown type (object), which the queue accepts as a seq, is a seq of objects.
     */
    private static SeqType getSeqType(Type type) throws PipeException {
        SeqType seq = Type.extract(Type.OBJECT.equals(type) ? Type.SEQ : type, SeqType.class);
        if (seq == null)
            throw new PipeException("Unable to extract seq type from: %s", type);
        // The functions give a plain seq, not a row, of the row's elements.
        return seq instanceof RowType ? new SeqType(seq.type()) : seq;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return "";
    }
}
