/*
 * Static date functions over epoch-millisecond numbers. dateadd, datesub and datefloor truncate
 * the number to a long, delegate to a Period and return a Double, giving null for a null date.
 * Formatting and parsing delegate to a DateFormatter, while period and cron build Period values
 * from their specs.
 */
package net.elsaza.pipes.functions;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.time.Period;
import net.elsaza.pipes.time.PeriodUnit;
import net.elsaza.pipes.time.SimplePeriod;
import net.elsaza.pipes.util.MillisecsHelper;

public abstract class DateOps {
    @Help(key = "scalar-dateadd")
    @Export
    public static Double dateadd(Double date, Period period) {
        if (date == null)
            return null;
        return (double) period.add(date.longValue());
    }

    @Help(key = "scalar-datesub")
    @Export
    public static Double datesub(Double date, Period period) {
        if (date == null)
            return null;
        return (double) period.sub(date.longValue());
    }

    @Help(key = "scalar-datefloor")
    @Export
    public static Double datefloor(Double date, Period period) {
        if (date == null)
            return null;
        return (double) period.floor(date.longValue());
    }

    @Help(key = "scalar-dateformat")
    @Export
    public static String dateformat(Double date, DateFormatter formatter) {
        return formatter.format(date);
    }

    @Help(key = "scalar-dateparse")
    @Export
    public static Double dateparse(String date, DateFormatter formatter) {
        return formatter.parse(date);
    }

    @Help(key = "scalar-milliseconds")
    @Export
    public static String milliseconds(Double millisecs) {
        // Delegates with a null precision, which the two-argument form reads as 0.
        return milliseconds(millisecs, null);
    }

    @Help(key = "scalar-milliseconds")
    @Export
    public static String milliseconds(Double millisecs, Double precision) {
        if (millisecs == null)
            return null;
        if (precision == null)
            precision = 0d;
        // The value is scaled by one million and rounded before MillisecsHelper sees it, so 1.5
        // becomes 1500000; the precision is truncated, so 2.9 gives 2.
        return MillisecsHelper.eval(Math.round(millisecs * 1e6), precision.intValue());
    }

    @Help(key = "scalar-period")
    @Export(value = { ".period", "period" })
    public static Period _period(SimplePeriodSpec spec, Double value, String unit) {
        return _period(spec, value, unit, null);
    }

    @Help(key = "scalar-period")
    @Export(value = { ".period", "period" })
    public static Period _period(SimplePeriodSpec spec, Double value, String unit, String timeZone) {
        if (value == null)
            return null;
        // An unrecognized unit name yields a null period rather than an error.
        PeriodUnit periodUnit = PeriodUnit.fromNameSafe(unit);
        if (periodUnit == null)
            return null;
        // The amount is truncated to an int, so 2.5 becomes 2; SimplePeriodSpec.makeZone receives
        // null when no zone was passed.
        return new SimplePeriod(value.intValue(), periodUnit, SimplePeriodSpec.makeZone(timeZone));
    }

    @Help(key = "scalar-cron")
    @Export
    public static Period cron(CronPeriodSpec spec) {
        // Returns the period built when the spec was declared.
        return spec.make();
    }
}
