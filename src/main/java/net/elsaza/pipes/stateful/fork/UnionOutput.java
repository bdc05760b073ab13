/*
 * Merges the outputs of several pipes into one stream without matching rows up. The metadata is
 * combined once at construction: types are reduced with Type.min, outputs are concatenated,
 * weights are summed and windows are wrapped. On flush, if the combined type has row fields, the
 * inputs' row lists are concatenated and sent as rows. Otherwise everything is sent as a single
 * raw event.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elsaza.pipes.ArrayRawEvent;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.RowList;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import com.google.common.collect.Iterables;
import net.elsaza.pipes.types.CompositeInfo;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Output;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.WindowInfo;
import net.elsaza.pipes.util.MapRowList;

public class UnionOutput extends CombiningOutput {
    private static final long serialVersionUID = 1L;
    private final Pipe[] pipes;
    private final RowFields fields;
    /**
     * Each input's own row fields, used to turn that input's rows into field-mapped objects when
     * the union is raw.
     */
    private final RowFields[] innerFields;

    public UnionOutput(Metadata old, Pipe... pipes) throws PipeException {
        super(decideMetadata(old, pipes));
        this.pipes = pipes;

        // Null when the combined type has no row fields; flush treats null as the raw case.
        fields = metadata().getRowFields();
        innerFields = new RowFields[pipes.length];
        for (int i = 0; i < pipes.length; i++) {
            innerFields[i] = pipes[i].metadata().getRowFields();
        }
    }

    private static Metadata decideMetadata(Metadata old, Pipe... pipes) throws PipeException {
        if (pipes.length == 0)
            throw new PipeException("Union operation must have at least one pipe");

        Type type = pipes[0].metadata().type();
        long weight = 0;
        List<Output> outputs = new ArrayList<>();
        List<WindowInfo> windows = new ArrayList<>();
        boolean safe = false;

        for (Pipe pipe : pipes) {
            Metadata other = pipe.metadata();
            type = Type.min(type, other.type());
            outputs.addAll(other.output());
            windows.add(other.window());
            weight += other.weight();
            safe |= other.safe();
        }
        // If the reduced type lacks row fields, the union falls back to plain objects.
        if (!RowType.hasFields(type))
            type = Type.OBJECT;

        return old.withType(type)
                .withSafe(safe)
                .withWeight(weight)
                .withWindow(new CompositeInfo(windows))
                .withOutput(outputs);
    }

    @Override
    public void flush(Sink sink, Long time, Iterable... events) {
        if (fields == null) {
            List<Object> objects = new ArrayList<>();
            for (int i = 0; i < events.length; i++) {
                Iterable event = events[i];
                // Row lists from inputs with known fields are wrapped in MapRowList before being
                // added. Other non-null inputs are added as they are, and null inputs are skipped.
                if (events[i] instanceof RowList && innerFields[i] != null)
                    objects.addAll(new MapRowList(innerFields[i], (RowList) events[i]));
                else if (event != null)
                    Iterables.addAll(objects, event);
            }
            sink.onRaw(new ArrayRawEvent(objects));
        } else {
            List<Row> rows = new ArrayList<>();
            for (Iterable event : events) {
                // Only row lists are kept on this path, and their rows are appended in input
                // order.
                if (event instanceof RowList)
                    Iterables.addAll(rows, event);
            }
            sink.onEvent(metadata().getRowFields(), new ArrayRowList(rows));
        }
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        // Every pipe is visited with the same parent and visitor.
        return new CombiningPropertyVisitor(Arrays.stream(pipes).map(p -> p.visit(parent, visitor)).toArray(PropertyVisitor[]::new));
    }
}
