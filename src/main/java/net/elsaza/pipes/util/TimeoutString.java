/*
 * Wraps a CharSequence with a deadline, set timeout milliseconds after wrap and kept as a
 * System.nanoTime value. Once the deadline has passed, length, charAt and subSequence throw
 * IllegalStateException, so code reading the text through them cannot run past it. Sub-sequences
 * share their parent's deadline, and unwrap strips any number of nested wrappers.
 */
package net.elsaza.pipes.util;

import java.util.Objects;

public class TimeoutString implements CharSequence {
    private final CharSequence child;
    private final long target;

    private TimeoutString(CharSequence child, long target) {
        this.child = child;
        this.target = target;
    }

    public static TimeoutString wrap(CharSequence child, long timeout) {
        // A timeout of 50 sets the target 50,000,000 ns after the current nanoTime.
        return new TimeoutString(child, System.nanoTime() + timeout * 1000000L);
    }

    public static CharSequence unwrap(CharSequence seq) {
        while (seq instanceof TimeoutString) seq = ((TimeoutString) seq).child;
        return seq;
    }

    public static String unwrapToString(CharSequence seq) {
        seq = unwrap(seq);
        // A null passes through as null, and a String is returned without conversion.
        if (seq instanceof String || seq == null) return (String) seq;
        return String.valueOf(seq);
    }

    private void checkTarget() {
        if (System.nanoTime() > target)
            throw new IllegalStateException("String operation timeout.");
    }

    @Override
    public int length() {
        checkTarget();
        return child.length();
    }

    @Override
    public char charAt(int i) {
        checkTarget();
        return child.charAt(i);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        checkTarget();
        return new TimeoutString(child.subSequence(start, end), target);
    }

    @Override
    public String toString() {
        // Unlike the reading methods, toString does not check the deadline.
        return String.valueOf(child);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeoutString)) return false;
        TimeoutString that = (TimeoutString) o;
        // Equality looks only at the wrapped sequence, so wrappers with different deadlines are
        // equal, while by this method a TimeoutString is never equal to a bare sequence.
        return Objects.equals(child, that.child);
    }

    @Override
    public int hashCode() {
        return Objects.hash(child);
    }
}
