package net.elsaza.pipes.util;

import java.util.Locale;

/**
 * Argument checks that throw unchecked exceptions, like Guava's. Messages use %s placeholders and
 * are only formatted when arguments are given.
 */
public abstract class Preconditions {

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void checkArgument(boolean expression, String message, Object... args) {
        if (!expression) throw new IllegalArgumentException(format(message, args));
    }

    public static <T> T checkNotNull(T reference, String message, Object... args) {
        if (reference == null) throw new NullPointerException(format(message, args));
        return reference;
    }

    /**
     * A position index may equal size (one past the last element).
     */
    public static int checkPositionIndex(int index, int size) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException(String.format((Locale) null, "index (%d) must be in [0, %d]", index, size));
        return index;
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format((Locale) null, message, args);
    }
}
