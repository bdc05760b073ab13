/*
 * Holds static exported functions that each hand their target to a RegexSpec or RegexAllSpec,
 * which carries the pattern. The overloads of find and findall pick a group by number or by name.
 * A number arrives as a Double and is cut to an int, and a null number gives null without
 * consulting the spec. The one-argument forms pass group 0. truncate does not touch the spec and
 * carries no @Export.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.WithType;

/**
 * The regular expression functions, over the pattern their RegexSpec compiles: the target comes
 * first, the constant pattern second.
 */
public abstract class StringOps {

    /**
     * Cuts s so the result, suffix included, is at most maxLength characters (truncated to an
     * integer); shorter strings are returned as they are.
     */
    public static String truncate(String s, double maxLength, String suffix) {
        // The cast truncates toward zero, so 5.9 gives 5. With s = "abcdefgh" and suffix "...",
        // the result is substring(0, 2) + "..." = "ab...".
        int max = (int) maxLength;
        // A null string comes back as null, and so does any string already within the limit.
        if (s == null || s.length() <= max) return s;
        // Math.max keeps the cut point from going below zero when the suffix is longer than max.
        return s.substring(0, Math.max(0, max - suffix.length())) + suffix;
    }

    @Help(key = "scalar-regex")
    @Export
    public static @TypeParam Row regex(String target, @TypeParam RegexSpec spec) {
        return spec.regex(target);
    }

    @Help(key = "scalar-regexall")
    @Export
    public static @TypeParam Iterable regexall(String target, @TypeParam RegexAllSpec spec) {
        return spec.regexall(target);
    }

    @Help(key = "scalar-find")
    @Export
    public static String find(String target, RegexSpec spec) {
        return spec.find(target, 0);
    }

    @Help(key = "scalar-find")
    @Export
    public static String find(String target, RegexSpec spec, Double group) {
        // intValue truncates, so group 1.7 reads group 1. A null group returns null before the
        // spec is called.
        return group != null ? spec.find(target, group.intValue()) : null;
    }

    @Help(key = "scalar-find")
    @Export
    public static String find(String target, RegexSpec spec, String group) {
        return spec.find(target, group);
    }

    @Help(key = "scalar-findall")
    @Export
    public static @WithType("seq(string)") Iterable<String> findall(String target, RegexSpec spec) {
        return spec.findall(target, 0);
    }

    @Help(key = "scalar-findall")
    @Export
    public static @WithType("seq(string)") Iterable<String> findall(String target, RegexSpec spec, Double group) {
        // Same rule as find: the Double group is truncated, and null yields null without calling
        // the spec.
        return group != null ? spec.findall(target, group.intValue()) : null;
    }

    @Help(key = "scalar-findall")
    @Export
    public static @WithType("seq(string)") Iterable<String> findall(String target, RegexSpec spec, String group) {
        return spec.findall(target, group);
    }

    @Help(key = "scalar-matches")
    @Export
    public static Boolean matches(String target, RegexSpec spec) {
        // A null target gives null here, while the other functions pass a null target on to the
        // spec.
        return target != null ? spec.matches(target) : null;
    }

    @Help(key = "scalar-sub")
    @Export
    public static String sub(String target, RegexSpec spec, String replacement) {
        return spec.sub(target, replacement);
    }

    @Help(key = "scalar-split")
    @Export
    public static @WithType("seq(string)") Iterable<String> split(String target, RegexSpec spec) {
        // The limit-less form passes a null limit, the same as calling the three-argument form
        // with a null limit.
        return spec.split(target, null);
    }

    @Help(key = "scalar-split")
    @Export
    public static @WithType("seq(string)") Iterable<String> split(String target, RegexSpec spec, Double limit) {
        return spec.split(target, limit);
    }
}
