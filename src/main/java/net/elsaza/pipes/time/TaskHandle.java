package net.elsaza.pipes.time;

public interface TaskHandle {
    /**
     * Stops further runs of the task.
     */
    void cancel();
}
