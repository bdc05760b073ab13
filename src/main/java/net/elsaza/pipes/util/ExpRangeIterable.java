/*
 * A range whose values grow by multiplication rather than addition: makeNext multiplies the
 * current value by step. For example, start 1 and step 2 give 1, 2, 4, 8.
 */
package net.elsaza.pipes.util;

import java.util.Locale;

import net.elsaza.pipes.types.Type;

public class ExpRangeIterable extends RangeIterable {
    private static final long serialVersionUID = 1L;

    public ExpRangeIterable(double start, double end, double step) {
        super(start, end, step);
        // The step must be positive.
        Preconditions.checkArgument(step > 0);
    }

    public String toString(double start, double end, double step) {
        return String.format((Locale) null, "exprange(%s, %s, %s)", Type.STRING.cast(start), Type.STRING.cast(end), Type.STRING.cast(step));
    }

    public double makeNext(double curr, double step) {
        return curr * step;
    }
}
