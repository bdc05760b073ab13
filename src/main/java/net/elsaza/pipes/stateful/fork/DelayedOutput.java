/*
 * Output side of the mapper fork. Its metadata merges those of every branch pipe, and each flush
 * bundles all branch results into one raw event for the reducer.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.types.CompositeInfo;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Output;
import net.elsaza.pipes.types.OutputType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.WindowInfo;

public class DelayedOutput implements ForkOutput {
    private static final long serialVersionUID = 1L;

    private final Metadata metadata;

    public DelayedOutput(Metadata meta, Pipe[] pipes) {
        metadata = calculateMeta(meta, pipes);
    }

    /**
     * Weight is the sum over the branches: branch weights 2 and 3 give 5. Outputs are concatenated
     * in pipe order, and each branch's window goes into one composite. The type is set to OBJECT
     * and safe to false.
     */
    private Metadata calculateMeta(Metadata old, Pipe[] pipes) {
        long weight = 0;
        List<Output> outputs = new ArrayList<>();
        List<WindowInfo> windows = new ArrayList<>();
        for (Pipe pipe : pipes) {
            Metadata meta = pipe.metadata();
            weight += meta.weight();
            outputs.addAll(meta.output());
            windows.add(meta.window());
        }
        return old.withType(Type.OBJECT)
                .withSafe(false)
                .withWeight(weight)
                .withWindow(new CompositeInfo(windows))
                .withOutput(outputs);
    }

    @Override
    public void flush(Sink sink, Long time, Iterable... events) {
        // Passes the branch results on as they are, keeping each branch's array position so
        // DelayedInput can route it back by index.
        sink.onRaw(new ForkRawEvent(time, events));
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public OutputType restrictedOutput() {
        // Null means no restriction, so the fork queues an action after every item.
        return null;
    }
}
