/*
 * Numeric functions over nullable Double values, each static and carrying @Export and a @Help key,
 * with operator forms adding a @Representation format string. Most return null as soon as any
 * argument is null, then hand off to java.lang.Math or plain arithmetic. The division family
 * returns 0 for a zero divisor, and the rounding helpers scale by a power of ten before and after
 * rounding. Several shorter overloads delegate to fuller ones, passing null or true for the
 * missing argument. The random functions are marked @DoNotOptimize and call
 * ThreadLocalRandom.current() themselves on each call.
 */
package net.elsaza.pipes.functions;

import java.text.ParseException;
import java.util.concurrent.ThreadLocalRandom;

import net.elsaza.pipes.DoNotOptimize;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Representation;
import net.elsaza.pipes.util.DisplayNumberHelper;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class NumberOps {

    /**
     * √(2π) ≈ 2.5066, the normal density's normalising constant.
     */
    public static final double SQRT_2_PI = Math.sqrt(2*Math.PI);
    public static final ThreadLocalRandom RANDOM = ThreadLocalRandom.current();

    @Help(key = "scalar-abs")
    @Export
    public static Double abs(Double operand) {
        // A null operand yields null instead of failing on unboxing; most single-argument
        // functions below use the same guard.
        if (operand == null)
            return null;

        return Math.abs(operand);
    }

    @Help(key = "operator-add-number")
    @Representation("(%s+%s)")
    @Export({".add", "add"})
    public static Double add(Double lhs, Double rhs) {
        // Null spreads through arithmetic: add(1, null) is null, not 1.
        if (lhs == null || rhs == null)
            return null;

        return lhs + rhs;
    }

    @Help(key = "operator-sub")
    @Representation("(%s-%s)")
    @Export({".sub", "sub"})
    public static Double sub(Double lhs, Double rhs) {
        if (lhs == null || rhs == null)
            return null;

        return lhs - rhs;
    }

    @Help(key = "operator-mul")
    @Representation("(%s*%s)")
    @Export({".mul", "mul"})
    public static Double mul(Double lhs, Double rhs) {
        if (lhs == null || rhs == null)
            return null;

        return lhs * rhs;
    }

    @Help(key = "operator-div")
    @Representation("(%s/%s)")
    @Export({".div", "div"})
    public static Double div(Double lhs, Double rhs) {
        if (lhs == null || rhs == null)
            return null;

        // Division by zero yields 0, not Infinity or NaN; intdiv and mod do the same.
        if (rhs == 0)
            return 0d;

        // Only a divisor exactly equal to zero was caught, so a tiny divisor still gives huge
        // results: 1 / 1e-300 is 1e300.
        return lhs / rhs;
    }

    @Help(key = "operator-intdiv")
    @Representation("(%s//%s)")
    @Export({".intdiv", "intdiv"})
    public static Double intdiv(Double lhs, Double rhs) {
        if (lhs == null || rhs == null)
            return null;

        // The comparison unboxes rhs, so -0.0 also counts as zero and gives 0.
        if (rhs == 0)
            return 0d;

        // floor, not truncation: -7 // 2 is -4.
        return Math.floor(lhs / rhs);
    }

    @Help(key = "operator-neg")
    @Representation("(-%s)")
    @Export({".neg", "neg"})
    public static Double neg(Double operand) {
        if (operand == null)
            return null;

        // Negating 0.0 would give -0.0. Both zeros compare equal here, so the result is always +0.
        if (operand == 0)
            return 0D;

        return -operand;
    }

    @Help(key = "scalar-log")
    @Export
    public static Double log(Double operand) {
        if (operand == null)
            return null;

        // No domain check is made, so Math.log gives -Infinity for 0 and NaN for negative
        // operands.
        return Math.log(operand);
    }

    @Help(key = "scalar-exp")
    @Export
    public static Double exp(Double operand) {
        if (operand == null)
            return null;

        return Math.exp(operand);
    }

    @Help(key = "scalar-log")
    @Export
    public static Double log(Double operand, Double base) {
        // A base of 1 makes the divisor ln 1 = 0, so the result is ±Infinity or NaN; div's zero
        // rule is not applied here.
        if (operand == null || base == null)
            return null;

        // Change of base: log(8, 2) = ln 8 / ln 2 = 3.
        return Math.log(operand) / Math.log(base);
    }

    @Help(key = "scalar-pow")
    @Representation("(%s**%s)")
    @Export({".pow", "pow"})
    public static Double pow(Double lhs, Double rhs) {
        if (lhs == null || rhs == null)
            return null;

        // Math.pow gives NaN for a negative base with a fractional exponent, e.g. pow(-8, 0.5).
        return Math.pow(lhs, rhs);
    }

    @Help(key = "scalar-pi")
    @Export
    public static Double pi() {
        return Math.PI;
    }

    /**
     * In the representation, %% is the format escape for a literal percent sign, so the form reads
     * (a%b). The exported names are mod and .mod.
     */
    @Help(key = "operator-mod")
    @Representation("(%s%%%s)")
    @Export({".mod", "mod"})
    public static Double remainder(Double lhs, Double rhs) {
        if (lhs == null || rhs == null)
            return null;

        if (rhs == 0)
            return 0d;

        // Java % keeps the dividend's sign: -7 % 3 is -1.
        return lhs % rhs;
    }

    @Help(key = "scalar-bytes")
    @Export
    public static String bytes(Double operand, BytesFormatter formatter) {
        // Null handling is left to the formatter.
        return formatter.format(operand);
    }

    @Help(key = "scalar-format")
    @Export
    public static String format(Double operand, NumberFormatter formatter) {
        return formatter.format(operand);
    }

    @Help(key = "scalar-displaynumber")
    @Export("displaynumber")
    public static String displayNumber(Double operand) {
        if (operand == null)
            return null;

        // Unlike bytes and format, null is screened here before the helper is called.
        return DisplayNumberHelper.eval(operand);
    }

    @Help(key = "scalar-parse")
    @Export
    public static Double parse(String operand, NumberFormatter formatter) throws ParseException {
        // A ParseException from the formatter reaches the caller unchanged.
        return formatter.parse(operand);
    }

    @Help(key = "scalar-round")
    @Export
    public static Double round(Double operand) {
        // A null precision becomes 0 in the two-argument form, so round(2.5) uses f = 1 and gives
        // 3.
        return round(operand, null);
    }

    @Help(key = "scalar-round")
    @Export
    public static Double round(Double operand, Double precision) {
        if (operand == null)
            return null;

        if (precision == null)
            precision = 0D;

        // precision counts decimal digits: round(3.14159, 2) uses f = 100, gives 314 and returns
        // 3.14. A negative precision rounds to tens: round(1234, -2) gives 1200.
        double f = Math.pow(10, precision);
        // Math.round returns a long, so operand * f beyond the long range saturates, and halves go
        // toward +∞ (-2.5 becomes -2).
        return Math.round(operand * f) / f;
    }

    @Help(key = "scalar-ceil")
    @Export
    public static Double ceil(Double operand) {
        return ceil(operand, null);
    }

    @Help(key = "scalar-ceil")
    @Export
    public static Double ceil(Double operand, Double precision) {
        if (operand == null)
            return null;

        if (precision == null)
            precision = 0D;

        // Same scaling as round, but without the long conversion.
        double f = Math.pow(10, precision);
        // ceil moves toward +∞: ceil(-1.239, 2) scales to -123.9, ceils to -123 and returns -1.23.
        return Math.ceil(operand * f) / f;
    }

    @Help(key = "scalar-floor")
    @Export
    public static Double floor(Double operand) {
        return floor(operand, null);
    }

    @Help(key = "scalar-floor")
    @Export
    public static Double floor(Double operand, Double precision) {
        if (operand == null)
            return null;

        if (precision == null)
            precision = 0D;

        double f = Math.pow(10, precision);
        // floor moves toward -∞: floor(-1.231, 2) scales to -123.1, floors to -124 and returns
        // -1.24.
        return Math.floor(operand * f) / f;
    }

    @Help(key = "scalar-sin")
    @Export
    public static Double sin(Double operand) {
        if (operand == null)
            return null;

        // The angle is in radians, as Math.sin expects: sin(pi()/2) is 1.
        return Math.sin(operand);
    }

    @Help(key = "scalar-cos")
    @Export
    public static Double cos(Double operand) {
        if (operand == null)
            return null;

        return Math.cos(operand);
    }

    @Help(key = "scalar-tan")
    @Export
    public static Double tan(Double operand) {
        if (operand == null)
            return null;

        return Math.tan(operand);
    }

    @Help(key = "scalar-asin")
    @Export
    public static Double asin(Double operand) {
        if (operand == null)
            return null;

        // Math.asin returns NaN for operands outside [-1, 1]; acos behaves the same way.
        return Math.asin(operand);
    }

    @Help(key = "scalar-acos")
    @Export
    public static Double acos(Double operand) {
        if (operand == null)
            return null;

        return Math.acos(operand);
    }

    @Help(key = "scalar-atan")
    @Export
    public static Double atan(Double operand) {
        if (operand == null)
            return null;

        return Math.atan(operand);
    }

    @Help(key = "scalar-sinh")
    @Export
    public static Double sinh(Double operand) {
        if (operand == null)
            return null;

        return Math.sinh(operand);
    }

    @Help(key = "scalar-cosh")
    @Export
    public static Double cosh(Double operand) {
        if (operand == null)
            return null;

        return Math.cosh(operand);
    }

    @Help(key = "scalar-tanh")
    @Export
    public static Double tanh(Double operand) {
        if (operand == null)
            return null;

        return Math.tanh(operand);
    }

    @Help(key = "scalar-atan2")
    @Export
    public static Double atan2(Double y, Double x) {
        if (x == null || y == null)
            return null;

        // The argument order is y then x, as in Math.atan2. atan2(1, -1) is 3π/4 ≈ 2.356, a
        // quadrant that atan(y/x) = atan(-1) = -π/4 cannot give.
        return Math.atan2(y, x);
    }

    @Help(key = "scalar-normdist")
    @Export
    public static Double normdist(Double x, Double mean, Double stdev, Boolean accumulated) {
        // A null accumulated selects the density, since only TRUE picks the cumulative branch.
        if (x == null || mean == null || stdev == null)
            return null;

        // x is standardised once, so both branches work on the standard normal.
        x = (x - mean) / stdev;
        // A stdev of 0 turns the standardised x into ±Infinity or NaN before either branch runs,
        // because no zero check is made.
        if (Boolean.TRUE.equals(accumulated)) {
            // The series starts from its n = 0 term, which is x itself.
            double sum = x;
            double previous = x;
            // Series Φ(x) = 0.5 + φ(x)·Σ x^(2n+1)/(1·3·…·(2n+1)) with 64 terms. Each term is the
            // previous one times x²/(2i+1).
            for (int i = 1; i < 64; i++) {
                // For x = 1 the terms are 1, 1/3, 1/15, 1/105, …, summing to about 1.4106. φ(1) ≈
                // 0.24197, so the result is 0.5 + 0.3413 ≈ 0.8413.
                previous = previous * x * x / (2*i + 1);
                sum += previous;
            }
            // (sum / √(2π))·e^(-x²/2) is φ(x)·sum. A probability, so it is not divided by stdev.
            return 0.5 + (sum / SQRT_2_PI) * Math.exp(- (x * x) / 2);
        } else {
            // The density of the standardised x, divided by stdev to stay a density in the
            // original units.
            return Math.exp(-0.5 * x * x) / (stdev * SQRT_2_PI);
        }
    }

    @Help(key = "scalar-normdist")
    @Export
    public static Double normdist(Double x, Double mean, Double stdev) {
        // The three-argument form defaults to the cumulative distribution.
        return normdist(x, mean, stdev, true);
    }

    @Help(key = "scalar-random")
    @Export
    @DoNotOptimize
    public static Double random() {
        // Uniform in [0, 1), drawn from the calling thread's generator.
        return ThreadLocalRandom.current().nextDouble();
    }

    @Help(key = "scalar-random")
    @Export
    @DoNotOptimize
    public static Double random(Double to) {
        // random(5) yields values in [0, 5); a negative to gives values in (to, 0].
        return ThreadLocalRandom.current().nextDouble() * to;
    }

    @Help(key = "scalar-random")
    @Export
    @DoNotOptimize
    public static Double random(Double from, Double to) {
        // Uniform in [from, to).
        return from + ThreadLocalRandom.current().nextDouble() * (to - from);
    }

    @Help(key = "scalar-normrandom")
    @Export
    @DoNotOptimize
    public static Double normrandom() {
        // A standard normal draw, with mean 0 and standard deviation 1.
        return ThreadLocalRandom.current().nextGaussian();
    }

    @Help(key = "scalar-normrandom")
    @Export
    @DoNotOptimize
    public static Double normrandom(Double mean) {
        if (mean == null)
            return null;

        // Only the centre moves; the spread stays 1.
        return ThreadLocalRandom.current().nextGaussian() + mean;
    }

    @Help(key = "scalar-normrandom")
    @Export
    @DoNotOptimize
    public static Double normrandom(Double mean, Double stdev) {
        if (stdev == null)
            return null;

        if (mean == null)
            return null;

        // Scales a standard normal: stdev 2, mean 10 gives values centred on 10.
        return ThreadLocalRandom.current().nextGaussian() * stdev + mean;
    }

    @Help(key = "scalar-aequal")
    @Export
    public static Boolean aequal(Double lhs, Double rhs, Double epsilon) {
        if (lhs == null || rhs == null)
            return null;

        // Default tolerance 1e-6. The comparison is strict, so a difference exactly equal to
        // epsilon is not equal.
        if (epsilon == null)
            epsilon = 1e-6;
        // aequal(1.0, 1.0000005) is true because the difference 5e-7 is below 1e-6. A NaN in any
        // argument makes the comparison false.
        return Math.abs(lhs - rhs) < epsilon;
    }

    @Help(key = "scalar-aequal")
    @Export
    public static Boolean aequal(Double lhs, Double rhs) {
        return aequal(lhs, rhs, null);
    }

    @Help(key = "scalar-sqrt")
    @Export
    public static Double sqrt(Double operand) {
        if (operand == null)
            return null;

        // Math.sqrt returns NaN for negative operands.
        return Math.sqrt(operand);
    }

}
