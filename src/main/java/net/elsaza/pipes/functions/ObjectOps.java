/*
 * Static general-purpose functions for the pipe language: equality, null-coalescing, membership
 * and position in argument lists, map construction, casting, class names, length, lookup and JSON
 * output. The transform, peek and unfold operators run a compiled child expression by passing the
 * current scope and the operand to a spec built at compile time. Specs such as ObjectGetSpec and
 * MetadataSpec are parameters resolved during compilation, so the runtime method mostly delegates
 * to them.
 */
package net.elsaza.pipes.functions;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Inject;
import net.elsaza.pipes.Representation;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.TypeParam;
import net.elsaza.pipes.WithType;
import com.google.gson.Gson;
import net.elsaza.pipes.util.GetUtils;
import net.elsaza.pipes.util.ObjectHelper;
import net.elsaza.pipes.util.SafeGson;

public abstract class ObjectOps {

    private static final Gson gson = SafeGson.create();

    @Help(key = "operator-eq")
    @Representation("(%s==%s)")
    @Export(".eq")
    public static Boolean eq(@TypeParam(enforce = false) Object lhs, @TypeParam(enforce = false) Object rhs) {
        return ObjectHelper.equals(lhs, rhs);
    }

    @Help(key = "operator-neq")
    @Representation("(%s!=%s)")
    @Export(".neq")
    public static Boolean neq(@TypeParam(enforce = false) Object lhs, @TypeParam(enforce = false) Object rhs) {
        return !eq(lhs, rhs);
    }

    @Help(key = "operator-transform")
    @Export(".transform")
    @TypeParam(value = "ret")
    @Representation("(%s |> %s)")
    public static Object transform(@Inject("scope()") Scope scope, @TypeParam("seq") Iterable operand, @TypeParam("ret") SeqTransSpec spec) {
        return spec.eval(scope, operand);
    }

    @Help(key = "operator-peek")
    @Export(".peek")
    @TypeParam(value = "ret")
    @Representation("(%s->(%s))")
    public static Object peek(@Inject("scope()") Scope scope, @TypeParam("peek") Object operand, @TypeParam("ret") PeekSpec spec) {
        return spec.eval(scope, operand);
    }

    @Help(key = "scalar-unfold")
    @Export
    public static @TypeParam("ret") Iterable unfold(@Inject("scope()") Scope scope, @TypeParam("unfold") Object operand, @TypeParam("ret") UnfoldSpec spec) {
        return spec.eval(scope, operand);
    }

    @Help(key = "scalar-mapnames")
    @Export
    @TypeParam
    public static Row mapnames(@TypeParam MapNamesSpec spec) {
        return spec.value();
    }

    @Help(key = "scalar-isin")
    @Export
    public static Boolean isin(@TypeParam Object operand, @TypeParam Object... list) {
        // List.contains compares with equals, so a null operand matches a null entry; an empty
        // list always gives false.
        return Arrays.asList(list).contains(operand);
    }

    @Help(key = "scalar-indexin")
    @Export
    public static Double indexin(@TypeParam Object operand, @TypeParam Object... list) {
        // This is the position of the first equal entry, so "b" in ("a", "b", "b") gives 1.0; when
        // nothing matches, the result is null rather than -1.
        int result = Arrays.asList(list).indexOf(operand);
        if (result < 0)
            return null;

        return (double)result;
    }

    @Help(key = "scalar-cast")
    @Export
    @TypeParam
    public static Object cast(Object operand, @TypeParam TypeSpec spec) {
        return spec.cast(operand);
    }

    @Help(key = "scalar-class")
    @Export("class")
    public static String _class(Object operand) {
        if (operand == null)
            return null;

        return operand.getClass().getName();
    }

    @Help(key = "scalar-metadata")
    @Export
    @WithType("map(string, object)")
    public static Map metadata(MetadataSpec spec) {
        return spec.eval();
    }

    @Help(key = "scalar-select")
    @Export
    @TypeParam
    public static Object select(Double expr, @TypeParam Object... list) {
        if (expr == null)
            return null;

        // intValue truncates toward zero, so 1.9 selects index 1 and -0.5 selects index 0; an
        // index outside the list gives null.
        int index = expr.intValue();
        if (index < 0 || index >= list.length)
            return null;

        return list[index];
    }

    @Help(key = "scalar-decode")
    @Export
    @TypeParam("b")
    public static Object decode(@TypeParam("a") Object operand, @TypeParam({"a", "b"}) Object... list) {
        // The arguments are read as (match, result) pairs, so decode(2, 1, "x", 2, "y") returns
        // "y". An unpaired trailing element is skipped by the i + 1 bound, and no match gives
        // null.
        for (int i = 0; i + 1 < list.length; i += 2) {
            if (Objects.equals(operand, list[i]))
                return list[i + 1];
        }
        return null;
    }

    @Help(key = "scalar-newmap")
    @Export
    @WithType("map($a, $b)")
    public static Map newmap(@TypeParam(value = {"a", "b"}, enforce = false) Object... list) {
        Map map = new LinkedHashMap<>();
        // Keys and values alternate. A repeated key keeps its last value at its first position,
        // and an unpaired last element is dropped.
        for (int i = 0; i + 1 < list.length; i += 2)
            map.put(list[i], list[i + 1]);
        return map;
    }

    @Help(key = "scalar-get")
    @Export({"get", ".get"})
    @TypeParam
    public static Object get(@TypeParam ObjectGetSpec ignored, Object operand, Object... list) {
        return GetUtils.get(operand, list);
    }

    @Help(key = "scalar-len")
    @Export
    public static Double len(Object operand) {
        return GetUtils.len(operand);
    }

    @Help(key = "scalar-json")
    @Export
    public static String json(Object operand) {
        return gson.toJson(operand);
    }

    @Help(key = "operator-coalesce")
    @Representation("(%s??%s)")
    @Export(".coalesce")
    @TypeParam
    public static Object coalesce(@TypeParam(enforce = false) Object lhs, @TypeParam(enforce = false) Object rhs) {
        // Only null triggers the fallback; false, 0 and empty strings are returned as they are.
        if (lhs == null)
            return rhs;
        return lhs;
    }
}
