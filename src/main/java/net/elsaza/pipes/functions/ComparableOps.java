/*
 * Static comparison operators and min/max over Comparable values, all built on compare, which
 * delegates to PipesComparator's shared instance and returns its int result as a Double. The
 * relational operators return null when either side is null. min and max instead treat null as
 * absent and return the other operand, so they give null only when both are null. The variadic
 * forms fold the two-argument versions left to right.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Representation;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.util.PipesComparator;

public abstract class ComparableOps {

    @Help(key = "operator-lt")
    @Representation("(%s<%s)")
    @Export(".lt")
    public static Boolean lt(@TypeParam Comparable a, @TypeParam Comparable b) {
        if (a == null || b == null)
            return null;
        // Both operands are non-null here, so compare returns a non-null Double that can be
        // unboxed for the test.
        return compare(a, b) < 0.;
    }

    @Help(key = "operator-lt-eq")
    @Representation("(%s<=%s)")
    @Export(".lteq")
    public static Boolean lteq(@TypeParam Comparable a, @TypeParam Comparable b) {
        if (a == null || b == null)
            return null;
        return compare(a, b) <= 0.;
    }

    @Help(key = "operator-gt")
    @Representation("(%s>%s)")
    @Export(".gt")
    public static Boolean gt(@TypeParam Comparable a, @TypeParam Comparable b) {
        if (a == null || b == null)
            return null;
        return compare(a, b) > 0.;
    }

    @Help(key = "operator-gt-eq")
    @Representation("(%s>=%s)")
    @Export(".gteq")
    public static Boolean gteq(@TypeParam Comparable a, @TypeParam Comparable b) {
        if (a == null || b == null)
            return null;
        return compare(a, b) >= 0.;
    }

    @Help(key = "scalar-max")
    @Export
    public static @TypeParam Comparable max(@TypeParam Comparable a, @TypeParam Comparable b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        // On a tie (compare gives 0) max returns b.
        return (compare(a, b)) > 0. ? a : b;
    }

    @Help(key = "scalar-min")
    @Export
    public static @TypeParam Comparable min(@TypeParam Comparable a, @TypeParam Comparable b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        // On a tie min returns a, so equal values keep the first operand.
        return (compare(a, b)) <= 0. ? a : b;
    }

    @Help(key = "scalar-max")
    @Export
    public static @TypeParam Comparable max(@TypeParam Comparable a, @TypeParam Comparable b, @TypeParam Comparable c,
            @TypeParam Comparable... comps) {
        // Nulls anywhere in the list are skipped by the two-argument max; e.g. max(null, 3, 7, 5)
        // gives max(null, 7) = 7, then max(7, 5) = 7.
        Comparable current = max(a, max(b, c));
        for (Comparable comp : comps)
            current = max(current, comp);
        return current;
    }

    @Help(key = "scalar-min")
    @Export
    public static @TypeParam Comparable min(@TypeParam Comparable a, @TypeParam Comparable b, @TypeParam Comparable c,
            @TypeParam Comparable... comps) {
        // Mirrors the max fold: min(4, null, 2) gives min(4, 2) = 2.
        Comparable current = min(a, min(b, c));
        for (Comparable comp : comps)
            current = min(current, comp);
        return current;
    }

    @Help(key = "scalar-compare")
    @Export
    public static Double compare(@TypeParam Comparable c1, @TypeParam Comparable c2) {
        if (c1 == null || c2 == null)
            return null;
        return Double.valueOf(PipesComparator.instance().compare(c1, c2));
    }
}
