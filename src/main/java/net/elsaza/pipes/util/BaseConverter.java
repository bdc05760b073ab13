package net.elsaza.pipes.util;

/**
 * Converts between numbers and digit strings using 0-9 then a-z. A radix outside 2 to 36 (1 to 36
 * for fromBase) returns null.
 */
public abstract class BaseConverter {
    // digit value to char: 0-9, then a-z
    private static char toChar(long s) {
        if (s < 10)
            return (char) ('0' + s);
        return (char) ('a' + (s - 10));
    }

    // char to digit value (case-insensitive letters), -1 if not a digit
    private static int fromChar(char x) {
        if ('0' <= x && x <= '9')
            return x - '0';
        if ('a' <= x && x <= 'z')
            return x + 10 - 'a';
        if ('A' <= x && x <= 'Z')
            return x + 10 - 'A';

        return -1;
    }

    public static String toBase(long num, int radix) {
        if (radix < 2 || radix > 36) return null;
        StringBuilder sb = new StringBuilder();
        boolean neg = num < 0;
        num = Math.abs(num);
        // Digits come out least significant first and the sign is appended last. The final reverse
        // puts both in reading order, e.g. 255 in radix 16 gives "ff" and -10 in radix 2 gives
        // "-1010".
        while (num > 0) {
            sb.append(toChar(num % radix));
            num /= radix;
        }
        // Zero produces no digits in the loop, so "0" is written explicitly.
        if (sb.length() == 0) sb.append('0');
        if (neg) sb.append('-');
        return sb.reverse().toString();
    }

    /**
     * Letters are case-insensitive, so "FF" in radix 16 gives 255.0. Any digit not valid for the
     * radix returns null. The result is a double, so integers above 2^53 lose precision.
     */
    public static Double fromBase(String a, int radix) {
        if (radix < 1 || radix > 36) return null;
        double ret = 0;
        boolean neg = a.length() > 0 && a.charAt(0) == '-';
        for (int i = neg ? 1 : 0; i < a.length(); ++i) {
            ret *= radix;
            int v = fromChar(a.charAt(i));
            if (v < 0 || v >= radix) return null;
            ret += v;
        }
        return neg ? -ret : ret;
    }
}
