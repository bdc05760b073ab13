/*
 * Ties each period unit to its java.time ChronoUnit and parses the names a query may use for it,
 * singular or plural, in any letter case.
 */
package net.elsaza.pipes.time;

import java.time.temporal.ChronoUnit;
import java.util.Locale;

import net.elsaza.pipes.PipeException;

/**
 * Units of a simple period. A query names them in lower case, singular or plural: "minute",
 * "minutes".
 */
public enum PeriodUnit {
    MILLISECOND(ChronoUnit.MILLIS),
    SECOND(ChronoUnit.SECONDS),
    MINUTE(ChronoUnit.MINUTES),
    HOUR(ChronoUnit.HOURS),
    DAY(ChronoUnit.DAYS),
    WEEK(ChronoUnit.WEEKS),
    MONTH(ChronoUnit.MONTHS),
    YEAR(ChronoUnit.YEARS);

    private final ChronoUnit chrono;

    PeriodUnit(ChronoUnit chrono) {
        this.chrono = chrono;
    }

    public ChronoUnit chrono() {
        return chrono;
    }

    public String singular() {
        // Locale.ROOT keeps the lower-case form the same under every default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public String plural() {
        return singular() + "s";
    }

    /**
     * Null for a null or unknown name.
     */
    public static PeriodUnit fromNameSafe(String name) {
        if (name == null)
            return null;
        // Lower-casing first makes "Minutes" and "MINUTE" both match MINUTE.
        String lower = name.toLowerCase(Locale.ROOT);
        for (PeriodUnit unit : values())
            if (lower.equals(unit.singular()) || lower.equals(unit.plural()))
                return unit;
        return null;
    }

    public static PeriodUnit fromName(String name) throws PipeException {
        PeriodUnit unit = fromNameSafe(name);
        // Unlike fromNameSafe, a null or unknown name is an error that shows the name.
        if (unit == null)
            throw new PipeException("Invalid period unit: %s", name);
        return unit;
    }
}
