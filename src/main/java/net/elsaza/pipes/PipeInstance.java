package net.elsaza.pipes;

import net.elsaza.pipes.time.SchedulerContext;

/**
 * A running pipe: it takes events, keeps whatever state the pipe needs and emits to the sink it
 * was created with.
 */
public interface PipeInstance {
    void flow(Object value);

    /** One batch of events. */
    void flowMany(Iterable values);

    /** Starts the timers of the instance on the context; time then comes from the scheduler. */
    void turnOn(SchedulerContext context);

    /** Moves the instance's clock to time, firing any output due before it. */
    void advanceTo(long time);

    void destroy();

    /** Stops the instance; with timers, pending timed outputs are emitted first. */
    void destroy(boolean timers);
}
