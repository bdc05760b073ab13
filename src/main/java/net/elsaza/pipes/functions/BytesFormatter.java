/*
 * Formats a byte count as a readable size in binary steps of 1024. The constructor reads an
 * optional constant number as the decimal precision, default 2. format divides by 1024 until the
 * value is below 1024 or the largest unit name is reached.
 */
package net.elsaza.pipes.functions;

import java.util.Locale;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.modules.FallbackToConstant;
import net.elsaza.pipes.types.Type;

public class BytesFormatter implements Cacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;
    private static final String[] NAMES = new String[] { "B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
    private final String integerFormat;
    private final String format;
    private final int precision;

    public BytesFormatter(ArgQueue args) throws PipeException {
        // intValue truncates, so a precision of 2.7 gives two decimals.
        this.precision = args.constantValue(Type.NUMBER)
                .getOptional(new FallbackToConstant<Double>(2.0)).intValue();
        this.integerFormat = "%,.0f";
        this.format = "%,." + precision + "f";
    }

    public String format(Double value) {
        if (value == null)
            return null;

        double numBase = value;
        int i = 0;
        // Tests the magnitude so negatives scale too, and the index bound keeps i inside NAMES;
        // e.g. 1536 becomes 1.5 with i=1 and prints "1.50 KB" at precision 2.
        while (Math.abs(numBase) >= 1024D && i < NAMES.length - 1) {
            numBase /= 1024D;
            i++;
        }

        // Plain bytes get no decimals but keep US grouping: 1000 prints "1,000 B".
        if (i == 0)
            return String.format(Locale.US, integerFormat, numBase) + " " + NAMES[i];

        return String.format(Locale.US, format, numBase) + " " + NAMES[i];
    }

    @Override
    public String toString() {
        return String.valueOf(precision);
    }
}
