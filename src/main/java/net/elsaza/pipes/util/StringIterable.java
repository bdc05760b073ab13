/*
 * Iterates over a string one Unicode code point at a time and returns each as its own String, so a
 * character outside the Basic Multilingual Plane, stored as two chars, comes out as one two-char
 * string.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;

import net.elsaza.pipes.types.Type;

public class StringIterable implements Iterable<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private final String s;

    public StringIterable(String s) {
        this.s = s;
    }

    @Override
    public Iterator<String> iterator() {
        return new Iterator<String>() {
            private int i = 0;
            @Override
            public boolean hasNext() {
                return i < s.length();
            }

            @Override
            public String next() {
                int codePoint = s.codePointAt(i);
                // The index advances by one or two chars, depending on the code point.
                i += Character.charCount(codePoint);
                return new String(Character.toChars(codePoint));
            }
        };
    }

    @Override
    public String toString() {
        return "split(" + LiteralRepresentation.toString(Type.STRING, s) + ")";
    }
}
