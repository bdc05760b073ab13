package net.elsaza.pipes.time;

/**
 * A due task bound to its period, run by the TimeQueue listener.
 */
public interface TaskAction {
    void execute();
}
