/*
 * Wraps one Period as a TimeOutput of type TIMED, built either from an ArgQueue holding a constant
 * Period or from a Period directly. Every time calculation is passed straight to the wrapped
 * period, and multiply returns a new TimedOutput. Equality, hashing, text and the simple() map are
 * all derived from the period.
 */
package net.elsaza.pipes.types;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.time.Period;

/**
 * An output fired on a period, which is also a Period itself and passes all time arithmetic to the
 * wrapped period.
 * ".output(period)" is the "every period" of a windowed select.
 */
@Export(".output")
@Help(omit = true)
public class TimedOutput implements TimeOutput {
    private static final long serialVersionUID = 1L;

    private final Period period;


    public TimedOutput(ArgQueue args) throws PipeException {
        // The cast works only because the constant is requested with a type inferred exactly from
        // Period.class.
        this((Period) args.constantValue(Type.inferFromClassExact(Period.class)).get());
    }

    public TimedOutput(Period period) {
        this.period = period;
    }

    @Override
    public OutputType type() {
        return OutputType.TIMED;
    }

    public Period period() {
        return period;
    }

    @Override
    public Map simple() {
        Map map = new HashMap();
        // The period's entries are copied in first, so a "type" key coming from the period is
        // overwritten with "time".
        map.putAll(period.simple());
        map.put("type", "time");
        return map;
    }

    @Override
    public TimedOutput multiply(int value) {
        // Wraps the multiplied period again so the result stays a TimedOutput and is not just a
        // Period.
        return new TimedOutput(period.multiply(value));
    }

    @Override
    public String toString(boolean full) {
        // Prefixes the period's own text, so for example a period printed as "5 minutes" becomes
        // "every 5 minutes".
        return "every " + period.toString(full);
    }

    @Override
    public String toString() {
        // The plain toString always uses the full form.
        return toString(true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance with an equal period also compares equal.
        if (!(o instanceof TimedOutput)) return false;

        TimedOutput that = (TimedOutput) o;

        // Objects.equals also covers the case where both periods are null.
        return Objects.equals(period, that.period);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(period);
    }

    @Override
    public long add(long time) {
        return period.add(time);
    }

    @Override
    public long sub(long time) {
        return period.sub(time);
    }

    @Override
    public long floor(long time) {
        return period.floor(time);
    }

    @Override
    public boolean supportsFloor() {
        return period.supportsFloor();
    }

    @Override
    public long estimateMillis() {
        return period.estimateMillis();
    }
}
