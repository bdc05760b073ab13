/*
 * Creates scheduler contexts, each with its own tasks and start state.
 */
package net.elsaza.pipes.time;

public interface Scheduler {
    SchedulerContext newContext();
}
