/*
 * Creates and starts pipe instances. newInstance makes an instance feeding the listener and turns
 * it on in a scheduler context. The startDefault overloads also start the context, making one from
 * the given scheduler or from a new DefaultScheduler. flowManyDefault feeds each element of an
 * iterable into an instance and ignores a null iterable.
 */
package net.elsaza.pipes.util;

import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.time.DefaultScheduler;
import net.elsaza.pipes.time.Scheduler;
import net.elsaza.pipes.time.SchedulerContext;

public abstract class Instances {
    public static PipeInstance startDefault(SchedulerContext context, Pipe pipe, Sink listener) {
        // The instance is turned on in the context before the context is started.
        PipeInstance handle = newInstance(context, pipe, listener);
        context.start();
        return handle;
    }

    public static PipeInstance newInstance(SchedulerContext context, Pipe pipe, Sink listener) {
        PipeInstance handle = pipe.newInstance(listener);
        handle.turnOn(context);
        return handle;
    }

    public static PipeInstance startDefault(Scheduler scheduler, Pipe pipe, Sink listener) {
        return startDefault(scheduler.newContext(), pipe, listener);
    }

    public static PipeInstance startDefault(Pipe pipe, Sink listener) {
        return startDefault(new DefaultScheduler(), pipe, listener);
    }

    public static void flowManyDefault(PipeInstance handle, Iterable it) {
        if (it == null)
            return;

        for (Object o : it)
            handle.flow(o);
    }
}
