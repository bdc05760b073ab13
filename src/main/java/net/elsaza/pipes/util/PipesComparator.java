package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Total order over the values of the language: null first, numbers by value whatever their
 * class, values of one class by their natural order, and values of different classes by class
 * name.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PipesComparator implements Comparator<Comparable>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final PipesComparator INSTANCE = new PipesComparator();

    public static PipesComparator instance() {
        return INSTANCE;
    }

    @Override
    public int compare(Comparable a, Comparable b) {
        if (a == null || b == null) return Boolean.compare(a != null, b != null);
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a.getClass() != b.getClass())
            return a.getClass().getName().compareTo(b.getClass().getName());
        return a.compareTo(b);
    }
}
