/*
 * Turns a constant seq into a row type at declaration time. Each element becomes a field whose
 * name comes from evaluating an optional string expression against that element and whose type is
 * the seq's element type. The seq is evaluated once with no context, and the name expression is
 * compiled in a new source typed as the element type. value holds the elements in seq order, so
 * each position lines up with its field.
 */
package net.elsaza.pipes.functions;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.modules.FallbackToUnderscore;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LiteralRepresentation;
import net.elsaza.pipes.util.Preconditions;

public class MapNamesSpec implements TypedCacheable<Row> {
    private static final long serialVersionUID = 1L;

    private final RowType type;
    private final Row value;

    public MapNamesSpec(ArgQueue args) throws PipeException {
        Scalar<Iterable> seq = args.constant(Type.SEQ).get();
        Type innerType = extractInnerType(seq);
        Iterable it = seq.eval(null, null);

        // The name expression must be compiled against the element type, because it is later
        // evaluated with each element as its input.
        CompilerContext compiler = args.context().newSource(args.metadata().withType(innerType));
        Scalar<String> expr = args.withContext(compiler).scalar(Type.STRING)
                .getOptional(new FallbackToUnderscore<String>(Type.STRING));

        List<FieldInfo> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Object obj : it) {
            // Checked before adding, so up to 128 elements are accepted and the 129th fails.
            if (values.size() >= 128)
                throw new PipeException("Too many iterable items. Stopped counting at 128.");

            String name = expr.eval(null, obj);
            // A field name cannot be null, so a null result stops the declaration and the message
            // shows the offending element.
            if (name == null)
                throw new PipeException("Unexpected null value when evaluating: %s.",
                        LiteralRepresentation.toString(innerType, obj));
            fields.add(new FieldInfo(name, innerType));
            values.add(obj);
        }

        this.type = new RowType(new RowFields(new ClauseInfo(fields)));
        this.value = new ArrayRow(values.toArray());
    }

    public Row value() {
        return value;
    }

    private Type extractInnerType(Scalar<Iterable> seq) {
        SeqType seqType = Type.extract(seq.type(), SeqType.class);
        Preconditions.checkNotNull(seqType, "Must be a seq: %s", seq.type());
        return seqType.type();
    }

    @Override
    public Type<Row> type() {
        return type;
    }

}
