package net.elsaza.pipes.time;

/**
 * A clock with periodic tasks. Tasks scheduled before start() begin running only once it is called.
 */
public interface SchedulerContext {
    long now();

    /**
     * Runs task at the end of every period, starting with the first boundary after now.
     */
    TaskHandle schedule(Period period, Task task);

    void start();
}
