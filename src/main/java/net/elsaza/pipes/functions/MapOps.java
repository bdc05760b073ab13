/*
 * Static map functions for the pipe language: merging two maps, testing for a key, and turning a
 * row into a map through a spec built at compile time. Null operands are tolerated: add treats a
 * null side as empty, while containskey and tomap return null.
 */
package net.elsaza.pipes.functions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Representation;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.TypeParam;

public abstract class MapOps {

    @Help(key = "operator-add-map")
    @Representation("(%s+%s)")
    @Export(".add")
    @TypeParam
    public static Map add(@TypeParam(enforce = false) Map lhs, @TypeParam(enforce = false) Map rhs) {
        Map map = new LinkedHashMap<>();
        if (lhs != null)
            map.putAll(lhs);
        // The right-hand map is copied after the left, so on a duplicate key the rhs value wins
        // while the key keeps its lhs position in the LinkedHashMap.
        if (rhs != null)
            map.putAll(rhs);
        return map;
    }

    @Help(key = "scalar-map-containskey")
    @Export
    public static Boolean containskey(Map operand, Object key) {
        if (operand == null)
            return null;
        return operand.containsKey(key);
    }

    @Help(key = "scalar-row-tomap")
    @Export
    @TypeParam
    public static Map tomap(Row operand, @TypeParam RowToMapSpec spec) {
        if (operand == null)
            return null;

        return spec.eval(operand);
    }

}
