/*
 * Base for pipes that transform each batch of events without keeping state between batches. The
 * constructor derives the output metadata from the evaluable's declared type. For row output with
 * a timestamp-capable evaluable, it also puts a timestamp clause first; that choice is kept in
 * mustAddTimestamp and reused at run time. Each Sink gets a MyInstance that runs the evaluable
 * over a batch and forwards the result as a row list or as raw objects, subject to the
 * validateExtracted hook. The pipe is its own mapper and uses an EmptyPipe with the same metadata
 * as its reducer.
 */
package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArrayRawEvent;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.StatelessPipe;
import com.google.common.collect.Lists;
import net.elsaza.pipes.model.BaseInstance;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;

public abstract class BaseStatelessPipe implements StatelessPipe {
    private static final long serialVersionUID = 1L;
    private final StatelessPipeEvaluable evaluable;
    private final Metadata metadata;
    /**
     * Set once in the constructor and passed to the evaluable on every batch, so the evaluable
     * emits the timestamp column that the metadata promises.
     */
    private final boolean mustAddTimestamp;

    public BaseStatelessPipe(CompilerContext config, StatelessPipeEvaluable evaluable) throws PipeException {
        this(config.metadata(), evaluable);
    }

    public BaseStatelessPipe(Metadata metadata, StatelessPipeEvaluable evaluable) {
        this(metadata, true, evaluable);
    }

    /**
     * Order matters: weights are reset first, then the type is replaced by the evaluable's type,
     * and only then are row fields read, so mustAddTimestamp depends on the evaluable's output
     * rather than on the input's.
     */
    public BaseStatelessPipe(Metadata metadata, boolean resetWeights, StatelessPipeEvaluable evaluable) {
        if (resetWeights)
            metadata = metadata.resetWeights();
        metadata = metadata.withType(evaluable.type().type());
        this.evaluable = evaluable;
        RowFields fields = metadata.getRowFields();
        // Null fields means the output is not a row type, so no timestamp is added even when the
        // evaluable supports one.
        this.mustAddTimestamp = fields != null && evaluable.supportsTimestamp();
        // row output gets the timestamp clause in front of its fields
        metadata = mustAddTimestamp ? metadata.withType(new RowType(new RowFields(
                Row.TIMESTAMP_CLAUSE,
                fields.group(),
                fields.select()))) : metadata;
        this.metadata = metadata;
    }

    public static String toString(boolean parens, String name, Object splat) {
        return name + (parens ? "(" : " ") + splat + (parens ? ")" : "");
    }

    @Override
    public StatelessPipeEvaluable evaluable() {
        return evaluable;
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public boolean split() {
        return false;
    }

    @Override
    public Pipe mapper() {
        return this;
    }

    /**
     * The reducer passes events through unchanged and carries this pipe's metadata.
     */
    @Override
    public Pipe reducer() {
        return new EmptyPipe(metadata());
    }

    @Override
    public PipeInstance newInstance(Sink listener) {
        return new MyInstance(listener);
    }

    public String toString(boolean parens) {
        return evaluable.toString(parens);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Hook run on every batch before it reaches the sink; returning false drops the whole batch.
     * The list holds Row objects for row output and every evaluated object otherwise.
     */
    public boolean validateExtracted(List extracted) {
        return true;
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return evaluable.visit(scope, visitor);
    }

    private class MyInstance extends BaseInstance {
        private final Sink listener;
        private final RowFields fields;

        public MyInstance(Sink listener) {
            this.listener = listener;
            // Read from the final metadata, so these fields include the timestamp clause whenever
            // one was added.
            this.fields = BaseStatelessPipe.this.metadata().getRowFields();
        }

        @Override
        public void flowMany(Iterable events) {
            // Scope is passed as null here; a null result means nothing is sent for this batch.
            events = evaluable.eval(mustAddTimestamp, null, events);
            if (events == null) return;
            if (fields != null) {
                List<Row> rows = extract(events);
                if (validateExtracted(rows))
                    listener.onEvent(fields, new ArrayRowList(rows));
            } else {
                ArrayList<Object> objects = Lists.newArrayList(events);
                if (validateExtracted(objects))
                    listener.onRaw(new ArrayRawEvent(objects));
            }
        }

        /**
         * Objects that are not Row instances are dropped without error.
         */
        private List<Row> extract(Iterable events) {
            List<Row> rows = new ArrayList<>();
            for (Object event : events)
                if (event instanceof Row)
                    rows.add((Row) event);
            return rows;
        }
    }
}
