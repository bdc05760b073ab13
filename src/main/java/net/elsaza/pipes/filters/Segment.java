package net.elsaza.pipes.filters;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * One piece of a term, matched in order against the units of a value. Each kind prints as its
 * part of a filter word; two segments are equal when they are of one kind and print alike.
 */
public abstract class Segment implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9_.\\-]+");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "to");

    /** The text of a value as a string property holds it: 10 for the number 10. */
    static String text(Object value) {
        return Type.STRING.cast(value);
    }

    /** Literal text as a whole term: a plain word when it reads back as itself, else quoted. */
    static String word(String text) {
        return PLAIN.matcher(text).matches() && !KEYWORDS.contains(text.toLowerCase(Locale.ROOT))
                ? text : LiteralRepresentation.toString(Type.STRING, text);
    }

    /** Text as part of a filter word: whitespace and the characters the grammar uses are escaped. */
    static String escape(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c) || "()~:[]{}\"'\\*?".indexOf(c) >= 0) builder.append('\\');
            builder.append(c);
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** Matches the value exactly; inside a word, the characters the grammar uses are escaped. */
    public static class Literal extends Segment {
        private static final long serialVersionUID = 1L;
        private final Object value;

        public Literal(Object value) {
            this.value = value;
        }

        public Object value() {
            return value;
        }

        @Override
        public String toString() {
            return escape(text(value));
        }
    }

    /** Matches values within maxEdits insertions, deletions or substitutions of the value: word~2. */
    public static class Fuzzy extends Segment {
        private static final long serialVersionUID = 1L;
        private final Object value;
        private final int maxEdits;

        public Fuzzy(Object value, int maxEdits) {
            this.value = value;
            this.maxEdits = maxEdits;
        }

        public Object value() {
            return value;
        }

        public int maxEdits() {
            return maxEdits;
        }

        @Override
        public String toString() {
            return escape(text(value)) + "~" + maxEdits;
        }
    }

    /** Matches values between the bounds, in the unit order of the type; a null bound is open: [1 to *}. */
    public static class Range extends Segment {
        private static final long serialVersionUID = 1L;
        private final Object lower;
        private final Object upper;
        private final boolean includesLower;
        private final boolean includesUpper;

        public Range(Object lower, Object upper, boolean includesLower, boolean includesUpper) {
            this.lower = lower;
            this.upper = upper;
            this.includesLower = includesLower;
            this.includesUpper = includesUpper;
        }

        public Object lower() {
            return lower;
        }

        public Object upper() {
            return upper;
        }

        public boolean includesLower() {
            return includesLower;
        }

        public boolean includesUpper() {
            return includesUpper;
        }

        private static String bound(Object value) {
            return value == null ? "*" : LiteralRepresentation.toString(null, value);
        }

        @Override
        public String toString() {
            return (includesLower ? "[" : "{") + bound(lower) + " to " + bound(upper) + (includesUpper ? "]" : "}");
        }
    }

    /** Matches any run of units, the empty one included. */
    public static class Star extends Segment {
        private static final long serialVersionUID = 1L;

        /** True when every segment is a star. */
        public static boolean isStarOnly(Segment... segments) {
            for (Segment segment : segments)
                if (!(segment instanceof Star)) return false;
            return true;
        }

        @Override
        public String toString() {
            return "*";
        }
    }

    /** Matches exactly one unit. */
    public static class Question extends Segment {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            return "?";
        }
    }
}
