/*
 * Formats a signed duration given in nanoseconds as short text: below 1000 it stays in ns, below
 * 999,500 it is rounded to µs, and anything larger is rounded to whole milliseconds and split into
 * parts from years down to milliseconds.
 */
package net.elsaza.pipes.util;

public abstract class MillisecsHelper {

    private static final String[] UNITS = {"yr", "wk", "d", "h", "m", "s", "ms"};
    private static final long[] sizes = {31536000000L, 604800000L, 86400000L, 3600000L, 60000L, 1000L, 1L};

    public static String eval(long x, int precision) {
        if (x == 0)
            return "0s";
        long absx = Math.abs(x);
        if (absx < 1000)
            return x + "ns";
        // The bound stops at 999,500 so rounding never prints 1000µs: 999,499 becomes 999µs, while
        // 999,500 falls through and becomes 1ms.
        if (absx < 999_500)
            return Math.round(x / 1000.0) + "\u00b5s";

        x = Math.round(x / 1_000_000.0);
        // A precision of zero or less means no limit on the number of parts.
        if (precision <= 0)
            precision = Integer.MAX_VALUE;
        long units;
        int parts = 0, effective = 0;

        StringBuilder sb = new StringBuilder();
        if (x < 0)
            sb.append('-');
        x = Math.abs(x);
        for (int i = 0; i < UNITS.length; ++i) {
            units = x / sizes[i];
            x = x % sizes[i];

            if (Math.abs(units) > 0) {
                if (effective++ > 0)
                    sb.append(' ');
                sb.append(units).append(UNITS[i]);
            }

            // Parts are counted from the first nonzero unit on, zero units included: 90,061 ms
            // with precision 2 gives "1m 30s", and 3,600,001 ms gives only "1h".
            if (effective > 0 && ++parts >= precision)
                break;
        }

        return  sb.toString();
    }

}
