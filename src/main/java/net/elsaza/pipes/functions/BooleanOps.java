/*
 * Static boolean operators, each exported under a dotted name with an infix representation and a
 * help key. Every operand is read as false when null, so results are never null: and(null, true)
 * gives false, or(null, true) gives true, not(null) gives true and xor(null, true) gives true.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Representation;

/**
 * Abstract and holding only static members, so it serves as a container and is not instantiated.
 */
public abstract class BooleanOps {

    @Help(key = "operator-and")
    @Representation("(%s&%s)")
    @Export(".and")
    public static Boolean and(Boolean a, Boolean b) {
        if (a == null)
            a = Boolean.FALSE;
        if (b == null)
            b = Boolean.FALSE;
        return a && b;
    }

    @Help(key = "operator-not")
    @Representation("(!%s)")
    @Export(".not")
    public static Boolean not(Boolean value) {
        if (value == null)
            value = Boolean.FALSE;
        return !value;
    }

    @Help(key = "operator-or")
    @Representation("(%s|%s)")
    @Export(".or")
    public static Boolean or(Boolean a, Boolean b) {
        if (a == null)
            a = Boolean.FALSE;
        if (b == null)
            b = Boolean.FALSE;
        return a || b;
    }

    @Help(key = "operator-xor")
    @Representation("(%s^%s)")
    @Export(".xor")
    public static Boolean xor(Boolean a, Boolean b) {
        if (a == null)
            a = Boolean.FALSE;
        if (b == null)
            b = Boolean.FALSE;
        return a ^ b;
    }
}
