package net.elsaza.pipes.functions;

public abstract class StringOps {

    /**
     * Cuts s so the result, suffix included, is at most maxLength characters (truncated to an
     * integer); shorter strings are returned as they are.
     */
    public static String truncate(String s, double maxLength, String suffix) {
        int max = (int) maxLength;
        if (s == null || s.length() <= max) return s;
        return s.substring(0, Math.max(0, max - suffix.length())) + suffix;
    }
}
