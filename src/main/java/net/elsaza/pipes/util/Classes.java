/*
 * Builds readable class names for messages: nested classes show their enclosing classes, and an
 * Expression also gets its type's display name in brackets.
 */
package net.elsaza.pipes.util;

import net.elsaza.pipes.Expression;

public abstract class Classes {
    public static String toStringClassOf(Object parameter) {
        if (parameter == null)
            return "<nullable>";
        return toStringClass(parameter.getClass()) + (parameter instanceof Expression ? "[" + ((Expression)parameter).type().displayName() + "]" : "");
    }

    public static String toStringClass(Class type) {
        String result = type.getSimpleName();
        // Walks outward through enclosing classes, so ZipPipe's nested MyEvaluable prints as
        // ZipPipe.MyEvaluable.
        while (type.getEnclosingClass() != null) {
            type = type.getEnclosingClass();
            result = type.getSimpleName() + "." + result;
        }
        return result;
    }
}
