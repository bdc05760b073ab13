/*
 * Produces a lazy sequence of doubles that starts at start and adds step while the value stays
 * short of end, so end itself is never produced: start 0, end 1 and step 0.25 give 0, 0.25, 0.5
 * and 0.75. A step of zero, or one pointing away from end, gives nothing. Each value is computed
 * by makeNext from the previous one, so floating-point rounding builds up across steps.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import net.elsaza.pipes.types.Type;

public class RangeIterable implements Iterable<Double>, Serializable {

    private static final long serialVersionUID = 0L;
    private final double start;
    private final double step;
    private final double end;

    public RangeIterable(double start, double end, double step) {
        this.start = start;
        this.end = end;
        this.step = step;
    }

    @Override
    public Iterator<Double> iterator() {
        return new MyIterator();
    }

    @Override
    public String toString() {
        return toString(start, end, step);
    }

    /**
     * Formats the numbers passed in, not necessarily this range's fields, each rendered through
     * Type.STRING.cast; the null locale means no localization is applied.
     */
    public String toString(double start, double end, double step) {
        return String.format((Locale) null, "range(%s, %s, %s)",
                Type.STRING.cast(start),
                Type.STRING.cast(end),
                Type.STRING.cast(step)
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RangeIterable that = (RangeIterable) o;
        // Objects.equals on boxed doubles follows Double.equals, so NaN fields match each other
        // while 0.0 and -0.0 do not.
        return  Objects.equals(start, that.start) &&
                Objects.equals(end, that.end) &&
                Objects.equals(step, that.step);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, step);
    }

    public double makeNext(double current, double step) {
        return current + step;
    }

    public class MyIterator implements Iterator<Double>, Serializable {

        private static final long serialVersionUID = 0L;
        private double next;

        public MyIterator() {
            this.next = start;
        }

        @Override
        public boolean hasNext() {
            return (step > 0 && next < end) || (step < 0 && next > end);
        }

        @Override
        public Double next() {
            double current = next;
            // The following value is computed before returning, so hasNext compares the upcoming
            // value with end.
            next = makeNext(next, step);
            return current;
        }
    }


}
