/*
 * Evaluates a fitted linear model from a coefficient sequence laid out as Regression.coefficients
 * returns it.
 */
package net.elsaza.pipes.aggregations.mregression;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.WithType;

public abstract class MRegressionFunctions {
    @Export("mregression.apply")
    @Help(key = "scalar-mregression-apply")
    public static Double apply(@WithType("seq(number)") Iterable coefficients, Double... xs) {
        if (coefficients == null)
            return null;

        double value = 0;
        // i is -1 while reading the intercept. With coefficients [1, 2, 3] and xs (10), the result
        // is 1 + 2·10 = 21. The 3 has no matching x and adds nothing, and non-numeric entries are
        // skipped without using up an x.
        int i = -1;
        for (Object coefficient : coefficients) {
            if (!(coefficient instanceof Number))
                continue;
            double coeff = ((Number) coefficient).doubleValue();
            if (i < 0)
                value += coeff;
            else if (xs != null && i < xs.length)
                value += xs[i] * coeff;
            i++;
        }
        return value;
    }
}
