package net.elsaza.pipes.time;

/**
 * Work run when a period ends; begin and end bound the period that just closed.
 */
public interface Task {
    void run(long begin, long end);
}
