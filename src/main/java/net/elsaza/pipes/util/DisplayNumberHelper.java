/*
 * Formats a double compactly for display. Values of at least 1 are scaled by thousands with k, M
 * or B suffixes and one decimal; larger ones switch to scientific notation with a superscript
 * exponent. Values from 0.001 up to 1 are rounded to three decimals, and smaller ones also use
 * scientific notation.
 */
package net.elsaza.pipes.util;

public abstract class DisplayNumberHelper {
    private static final String[] UNITS = new String[] { "", "k", "M", "B" };
    private static final char TIMES = '\u00D7';
    private static final char SUPMINUS = '\u207B';
    private static final char[] SUP = "\u2070\u00B9\u00B2\u00B3\u2074\u2075\u2076\u2077\u2078\u2079".toCharArray();

    public static String eval(double v) {
        if (v < 0) return "-" + eval(-v);
        if (v == 0) return "0";
        if (v >= 1) {
            int unit = 0;
            while (v >= 1000) {
                v /= 1000.0;
                unit++;
            }
            if (unit < UNITS.length)
                return formatSinglePoint(v) + UNITS[unit];
            // Past the suffix table the exponent adds three per division. For example, 2.5e12
            // divides four times to 2.5 and prints as 2.5×10¹².
            return formatLog10(v, 3 * unit);
        } else if (v >= 0.001) {
            return (Math.round(v*1000.0) / 1000.0) + "";
        } else
            return formatLog10(v, 0);
    }

    private static String formatLog10(double v, int add) {
        // Flooring log10 puts the mantissa in [1, 10). For example, 0.00042 gives exponent -4 and
        // mantissa 4.2.
        int log10 = (int)Math.floor(Math.log10(v));
        double mantissa = v / Math.pow(10, log10);
        return formatSinglePoint(mantissa) + TIMES + "10" + toSup(log10 + add);
    }

    private static String toSup(int v) {
        StringBuilder builder = new StringBuilder();

        boolean minus = v < 0;
        // Digits are appended least significant first and the minus sign last, so the final
        // reverse puts them in reading order.
        for (v = Math.abs(v); v > 0; v /= 10)
            builder.append(SUP[v % 10]);
        if (minus) {
            builder.append(SUPMINUS);
        }
        return builder.reverse().toString();
    }

    private static String formatSinglePoint(double v) {
        // Rounds to tenths and drops a zero decimal: 2.46 becomes 25, giving "2.5", while 3.0
        // gives "3".
        long vx = Math.round(v * 10.0);
        long a = (vx / 10);
        long b = vx % 10;
        return a + (b > 0 ? "." + b : "");
    }
}
