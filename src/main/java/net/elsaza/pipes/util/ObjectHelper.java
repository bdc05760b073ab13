/*
 * Compares two values, treating any two Iterables as equal when they yield equal elements in the
 * same order, with elements compared by the same rule so nested sequences match by content; every
 * other pair falls back to Objects.equals.
 */
package net.elsaza.pipes.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import net.elsaza.pipes.Row;

public abstract class ObjectHelper {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean equals(Object a, Object b) {
        if (a instanceof Iterable && b instanceof Iterable)
            return eqIterables((Iterable) a, (Iterable) b);
        else
            return Objects.equals(a, b);
    }

    private static boolean eqIterables(Iterable a, Iterable b) {
        // A size of -1 means unknown, so the early length check runs only when both sizes are
        // known and otherwise the walk below decides.
        int sza = getSize(a), szb = getSize(b);
        if (sza >= 0 && szb >= 0 && sza != szb)
            return false;

        Iterator<?> ita = a.iterator(), itb = b.iterator();
        while (ita.hasNext()) {
            if (!itb.hasNext() || !equals(ita.next(), itb.next()))
                return false;
        }
        // Both must run out together: [1, 2] against [1, 2, 3] passes the loop but fails here.
        return !itb.hasNext();
    }

    private static int getSize(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() :
                iterable instanceof Row ? ((Row) iterable).size() :
                -1;
    }

}
