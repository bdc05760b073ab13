/*
 * Turns a row argument into a Map view. Construction takes the row type from the first argument
 * read from a copy of the queue and requires it to have fields. The map type has string keys and,
 * as values, the element type of the row's seq type. eval then wraps each row together with those
 * fields in a MapRow.
 */
package net.elsaza.pipes.functions;

import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.MapType;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.MapRow;

public class RowToMapSpec implements TypedCacheable<Map>, ConstantPropertySink {

    private final RowFields fields;
    private final MapType type;

    public RowToMapSpec(ArgQueue args) throws PipeException {
        ArgQueue copy = args.copy();
        Expression<Row> row = copy.expression(Type.ROW).get();

        Type<Row> type = row.type();
        this.fields = RowType.getFields(type);
        // A row type without fields throws here, so eval never works with null fields.
        PipeException.check(fields != null, "Row type in '%s' must have fields, it has none.", row);

        SeqType seqType = Type.extract(type, SeqType.class);
        this.type = new MapType(Type.STRING, seqType.type());
    }

    public Map eval(Row row) {
        return new MapRow(fields, row);
    }

    @Override
    public Type<Map> type() {
        return type;
    }

    @Override
    public String toString() {
        return "";
    }
}
