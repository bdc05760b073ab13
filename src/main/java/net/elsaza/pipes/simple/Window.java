/*
 * Represents a window of one fixed period, which is the only window info it reports for any
 * output; equality and hashing go by the period alone.
 */
package net.elsaza.pipes.simple;

import java.util.Collections;
import java.util.Objects;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.time.Period;
import net.elsaza.pipes.types.Output;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.WindowInfo;

/**
 * ".window(period)": a window of the given period. Prints as "every 5 minutes".
 */
@Export(".window")
@Help(omit = true)
public class Window implements WindowInfo {
    private static final long serialVersionUID = 1L;
    private final Period period;

    public Window(ArgQueue args) throws PipeException {
        // The argument is read as a constant of the exact Period type and cast to Period.
        this((Period) args.constantValue(Type.inferFromClassExact(Period.class)).get());
    }

    public Window(Period period) {
        this.period = period;
    }

    /** The windows it makes of an output: this same window for every output. */
    public Iterable<WindowInfo> info(Output output) {
        // The output is not read: every output gets a one-element list holding this window.
        return Collections.singletonList(this);
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets two windows with null periods compare equal; hashCode uses the same
        // period, so equal windows hash alike.
        return o instanceof Window && Objects.equals(period, ((Window) o).period);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(period);
    }

    @Override
    public String toString() {
        // A period that prints as 5 minutes gives every 5 minutes.
        return "every " + period;
    }
}
