/*
 * Static seq functions exported to the pipe language, most of them returning a lazy Iterable
 * wrapper over their input. Functions with a spec parameter take their result type from it. add
 * and enumerate turn the lazy result into an ArrayRow when the inferred type or the input is a
 * row. Most functions return null for a null seq argument rather than throwing.
 */
package net.elsaza.pipes.functions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Representation;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.Typed;
import net.elsaza.pipes.WithType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import net.elsaza.pipes.util.ConcatIterable;
import net.elsaza.pipes.util.EnumerateIterable;
import net.elsaza.pipes.util.ExpRangeIterable;
import net.elsaza.pipes.util.FilterIterable;
import net.elsaza.pipes.util.RangeIterable;
import net.elsaza.pipes.util.RepeatIterable;
import net.elsaza.pipes.util.SliceIterable;

public abstract class SeqOps {
    @Help(key = "operator-add-seq")
    @Export(".add")
    @Representation("(%s+%s)")
    public static @TypeParam Iterable add(Iterable a, Iterable b, @TypeParam SeqConcatSpec spec) {
        // Concatenation stays lazy unless the spec says the result is a row, in which case it is
        // copied into an ArrayRow.
        Iterable answer = new ConcatIterable(Arrays.asList(a, b));
        if (spec.isRow()) answer = new ArrayRow(Iterables.toArray(answer, Object.class));
        return answer;
    }

    @Help(key = "scalar-seq-except")
    @Export("except")
    public static @TypeParam Iterable except(Iterable ita, Iterable itb, @TypeParam SameSeqTypeSpec spec) {
        if (ita == null || itb == null) return null;
        // itb is read once into a HashSet, so membership uses equals and hashCode. ita is filtered
        // lazily, and duplicates in ita are kept.
        HashSet set = Sets.newHashSet(itb);
        return new FilterIterable<>(ita, x -> !set.contains(x));
    }

    @Help(key = "scalar-seq-retain")
    @Export("retain")
    public static @TypeParam Iterable retain(Iterable ita, Iterable itb, @TypeParam SameSeqTypeSpec spec) {
        if (ita == null || itb == null) return null;
        HashSet set = Sets.newHashSet(itb);
        // Works like except with the test inverted: only elements of ita that are also in itb
        // pass.
        return new FilterIterable<>(ita, x -> set.contains(x));
    }

    @Help(key = "scalar-seq-repeat")
    @Export
    public static @TypeParam Iterable repeat(Iterable it, Double count, @TypeParam SameSeqTypeSpec spec) {
        // count is truncated, so 2.7 repeats twice; a negative count gives null, while 0 is passed
        // on to RepeatIterable.
        if (count == null || count.intValue() < 0 || it == null) return null;
        return new RepeatIterable<>(it, count.intValue());
    }

    @Help(key = "scalar-skip")
    @Export
    public static @TypeParam Iterable skip(Iterable it, Double start, @TypeParam SameSeqTypeSpec spec) {
        return slice(it, start, null, null, spec);
    }

    @Help(key = "scalar-take")
    @Export
    public static @TypeParam Iterable take(Iterable it, Double end, @TypeParam SameSeqTypeSpec spec) {
        return slice(it, null, end, null, spec);
    }

    @Help(key = "scalar-slice")
    @Export
    public static @TypeParam Iterable slice(Iterable it, Double start, Double end, @TypeParam SameSeqTypeSpec spec) {
        return slice(it, start, end, null, spec);
    }

    @Help(key = "scalar-slice")
    @Export
    public static @TypeParam Iterable slice(Iterable it, Double start, Double end, Double step, @TypeParam SameSeqTypeSpec spec) {
        if (it == null) return null;
        // Each bound is truncated to a long, e.g. 3.9 becomes 3. A null bound is passed on as
        // null, so skip leaves end open and take leaves start open.
        return new SliceIterable(it,
                start != null ? start.longValue() : null,
                end != null ? end.longValue() : null,
                step != null ? step.longValue() : null);
    }

    @Help(key = "scalar-qpush")
    @Export
    public static @Typed("seq($a)") Iterable qpush(
            @Typed("seq($a)") Iterable ita,
            Object b) {
        return qpush(ita, b, null);
    }

    @Help(key = "scalar-qpush")
    @Export
    public static @Typed("seq($a)") Iterable qpush(
            @Typed("seq($a)") Iterable ita,
            Object b,
            Double max) {
        // A single value is pushed as a one-element seq through qpushseq.
        return qpushseq(ita, Collections.singletonList(b), max);
    }

    @Help(key = "scalar-qpushseq")
    @Export
    public static @Typed("seq($a)") Iterable qpushseq(
            @Typed("seq($a)") Iterable ita,
            @Typed("seq($a)") Iterable itb) {
        return qpushseq(ita, itb, null);
    }

    @Help(key = "scalar-qpushseq")
    @Export
    public static @Typed("seq($a)") Iterable qpushseq(
            @Typed("seq($a)") Iterable ita,
            @Typed("seq($a)") Iterable itb,
            Double max) {
        // Builds a bounded queue. ita is pushed first, and when max is null the queue's size after
        // ita becomes the bound for itb. E.g. ita [1,2,3] and itb [4,5] with no max give [3,4,5];
        // with max 2 they give [4,5].
        if (ita == null) return null;
        // A null itb adds nothing, so the result is ita trimmed to max.
        if (itb == null) itb = new ArrayList<>();
        ArrayDeque<Object> queue = new ArrayDeque<>();

        pushMany(ita, max, queue);
        if (max == null) max = (double)queue.size();
        pushMany(itb, max, queue);

        return queue;
    }

    static void pushMany(@Typed("seq($a)") Iterable ita, Double max, ArrayDeque<Object> queue) {
        for (Object a : ita) {
            // Null elements are dropped. After each element the oldest entries are removed until
            // size is at most max, so a fractional max acts as its floor (2.5 keeps 2), and a max
            // of 0 or less empties the queue.
            if (a != null) queue.addLast(a);
            while (max != null && queue.size() > max) queue.removeFirst();
        }
    }

    @Help(key = "scalar-zip")
    @Export
    public static @TypeParam Iterable zip(@TypeParam ZipSpec spec, Iterable... its) {
        if (its == null) return null;
        return spec.eval(its);
    }

    /**
     * Creates a range that starts on start and ends on end, incrementing by step.
     */
    @Help(key = "scalar-range")
    @Export
    public static @WithType("seq(number)") Iterable<Double> range(Double start, Double end, Double step) {
        // Only end is required; start defaults to 0 and step to 1.
        if (end == null) return null;
        if (start == null) start = 0d;
        if (step == null) step = 1d;

        return new RangeIterable(start, end, step);
    }

    /**
     * Creates a range that starts on start and ends on end, incrementing by 1.
     */
    @Help(key = "scalar-range")
    @Export
    public static @WithType("seq(number)") Iterable<Double> range(Double start, Double end) {
        return range(start, end, null);
    }

    /**
     * Creates a range that starts on 0 and ends on end, incrementing by 1.
     */
    @Help(key = "scalar-range")
    @Export
    public static @WithType("seq(number)") Iterable<Double> range(Double end) {
        return range(null, end, null);
    }

    @Help(key = "scalar-exprange")
    @Export
    public static @WithType("seq(number)") Iterable<Double> exprange(Double start, Double end, Double step) {
        if (end == null) return null;
        // The defaults differ from range: start is 1 and step is 2.
        if (start == null) start = 1d;
        if (step == null) step = 2d;

        return new ExpRangeIterable(start, end, step);
    }

    @Help(key = "scalar-exprange")
    @Export
    public static @WithType("seq(number)") Iterable<Double> exprange(Double end, Double step) {
        // This form always starts from 1.
        return exprange(null, end, step);
    }

    @Help(key = "scalar-enumerate")
    @Export
    public static @TypeParam Iterable enumerate(Iterable it, @TypeParam EnumerateSpec spec) {
        return enumerate(it, 0.0, spec);
    }

    @Help(key = "scalar-enumerate")
    @Export
    public static @TypeParam Iterable enumerate(Iterable it, Double start, @TypeParam EnumerateSpec spec) {
        if (it == null) return null;
        // start is truncated to int and defaults to 0. A Row input produces an ArrayRow instead of
        // a lazy seq.
        Iterable answer = new EnumerateIterable(it, start != null ? start.intValue() : 0);
        if (it instanceof Row) answer = new ArrayRow(Iterables.toArray(answer, Object.class));
        return answer;
    }

    @Help(key = "scalar-itermap")
    @Export
    public static @TypeParam("ret") Iterable itermap(@TypeParam("itermap") Object it,
                                                     @TypeParam({"ret", "itermap"}) IterMapSpec spec) {
        return spec.eval(it);
    }

    @Help(key = "scalar-seq-contains")
    @Export
    public static Boolean contains(@Typed("seq($a)") Iterable it, @Typed("!a") Object toFind) {
        if (it == null) return null;
        return Iterables.contains(it, toFind);
    }

    @Help(key = "scalar-seq-indexof")
    @Export
    public static Double indexof(@Typed("seq($a)") Iterable it, @Typed("!a") Object toFind) {
        if (it == null) return null;
        // Returns the zero-based position as a double, e.g. 2.0 for the third element, and null
        // instead of -1 when toFind is absent.
        int value = Iterables.indexOf(it, x -> Objects.equals(x, toFind));
        if (value >= 0) return (double) value;
        return null;
    }
}
