/*
 * Wraps double arrays as lists of Double with Guava's Doubles.asList, a matrix row by row, and
 * passes null through so a missing result stays null.
 */
package net.elsaza.pipes.aggregations.mregression;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.primitives.Doubles;

public abstract class DoubleArrays {
    public static List<Double> box(double[] d) {
        return d != null ? Doubles.asList(d) : null;
    }

    public static List<List<Double>> box(double[][] d) {
        return d != null ? Arrays.stream(d).map(DoubleArrays::box).collect(Collectors.toList()) : null;
    }
}
