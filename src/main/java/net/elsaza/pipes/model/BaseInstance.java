/*
 * Default PipeInstance: flow wraps a single value in a one-element collection and hands it to
 * flowMany, which defers to Instances.flowManyDefault. turnOn, destroy(boolean) and advanceTo do
 * nothing, and destroy() means destroy(true).
 */
package net.elsaza.pipes.model;

import java.util.Collections;

import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.time.SchedulerContext;
import net.elsaza.pipes.util.Instances;

public abstract class BaseInstance implements PipeInstance {
    @Override
    public void flowMany(Iterable values) {
        Instances.flowManyDefault(this, values);
    }

    @Override
    public void flow(Object value) {
        flowMany(Collections.singleton(value));
    }

    @Override
    public void turnOn(SchedulerContext context) {
    }

    @Override
    public void destroy() {
        destroy(true);
    }

    @Override
    public void destroy(boolean timers) {
    }

    @Override
    public void advanceTo(long time) {
    }
}
