/*
 * Wraps each value handed to flow into a batch of one and passes it straight to the listener,
 * keeping no state between calls. The constructor reads row fields from metadata once, and every
 * instance then chooses raw or row delivery by whether those fields exist.
 */
package net.elsaza.pipes.stateful;

import java.io.Serializable;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRawEvent;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.model.BaseInstance;
import net.elsaza.pipes.model.BasePipe;
import net.elsaza.pipes.types.RowFields;

/** {@code @unbatch}: emits each incoming event as a batch of its own.
 * Without row fields the event is sent raw; otherwise only rows are forwarded.
 * */
@Export("@unbatch")
@Help(key = "pipe-unbatch")
public class UnbatchPipe extends BasePipe {
    private static final long serialVersionUID = 1L;

    private final RowFields fields;

    public UnbatchPipe(ArgQueue queue) throws PipeException {
        super(queue.context().metadata().resetWeights());
        // Read once at construction, so every instance created by newInstance shares the same
        // choice between raw and row output.
        fields = metadata().getRowFields();
    }

    @Override
    public PipeInstance newInstance(Sink listener) {
        return new MyInstance(listener);
    }

    @Override
    public String toString() {
        return "@unbatch";
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        // Returns the visitor unchanged, so this pipe adds nothing to a property walk.
        return visitor;
    }

    private class MyInstance extends BaseInstance implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Sink listener;

        public MyInstance(Sink listener) {
            this.listener = listener;
        }

        @Override
        public void flow(Object obj) {
            // Without fields, any object, including one that is not a Row, is wrapped in a
            // one-element raw event. With fields, a value that is not a Row is dropped without any
            // output.
            if (fields == null) {
               listener.onRaw(ArrayRawEvent.fromArray(new Object[] {obj}));
            } else if (obj instanceof Row)
                listener.onEvent(fields, new ArrayRowList((Row)obj));
        }
    }
}
