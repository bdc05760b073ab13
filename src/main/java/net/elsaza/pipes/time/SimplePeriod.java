/*
 * Moves and aligns epoch milliseconds by a fixed count of one unit. Units below a day move by
 * plain millisecond arithmetic; day and larger units go through the zone's calendar, so daylight
 * saving and month lengths count. floor works on local wall time and converts the boundary back
 * through the zone.
 */
package net.elsaza.pipes.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * A fixed count of one unit, such as 5 minutes. Units of a day or more follow the calendar of the
 * zone (UTC when null). Floor aligns on multiples of the amount counted from 1970-01-01 in local
 * time; weeks start on Monday.
 */
public class SimplePeriod implements Period {
    private static final long serialVersionUID = 1L;

    private final int amount;
    private final PeriodUnit unit;
    private final ZoneId zone;

    public SimplePeriod(int amount, PeriodUnit unit, ZoneId zone) {
        this.amount = amount;
        this.unit = unit;
        this.zone = zone;
    }

    private ZoneId zone() {
        return zone != null ? zone : ZoneOffset.UTC;
    }

    private long shift(long time, long amount) {
        // Example: 5 minutes from 0 gives 300000. Days and up are date-based, so one day across a
        // daylight saving change can be 23 or 25 hours.
        if (unit.chrono().isTimeBased())
            return time + amount * unit.chrono().getDuration().toMillis();
        return Instant.ofEpochMilli(time).atZone(zone()).plus(amount, unit.chrono()).toInstant().toEpochMilli();
    }

    @Override
    public long add(long time) {
        return shift(time, amount);
    }

    @Override
    public long sub(long time) {
        return shift(time, -amount);
    }

    @Override
    public long floor(long time) {
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), zone());
        LocalDate date;
        switch (unit) {
            case WEEK:
                // 1970-01-01 is a Thursday, so Mondays are at epoch day -3 + 7k.
                long days = 7L * amount;
                // Example: amount 1 on epoch day 0, a Thursday: floorDiv(3, 7) is 0, giving epoch
                // day -3, Monday 1969-12-29.
                date = LocalDate.ofEpochDay(Math.floorDiv(local.toLocalDate().toEpochDay() + 3, days) * days - 3);
                break;
            case MONTH:
                // Months count from January 1970. Example: amount 3 in May 2024 gives 54*12+4 =
                // 652, floored to 651, which is year 1970+54 = 2024 and month 651 mod 12 + 1 = 4,
                // so April 1.
                long month = Math.floorDiv((local.getYear() - 1970) * 12L + local.getMonthValue() - 1, amount) * amount;
                date = LocalDate.of((int) (1970 + Math.floorDiv(month, 12)), Math.floorMod(month, 12) + 1, 1);
                break;
            case YEAR:
                // Years align on multiples of amount counted from year 0, not 1970: amount 10
                // takes 2024 to 2020.
                date = LocalDate.of(Math.floorDiv(local.getYear(), amount) * amount, 1, 1);
                break;
            default:
                // The default branch covers millisecond through day, using each unit's nominal
                // duration.
                long step = amount * unit.chrono().getDuration().toMillis();
                // Local wall time is read as if it were UTC, so flooring happens on clock values:
                // 1 hour at 10:37 local gives 10:00 local.
                long localMillis = local.toInstant(ZoneOffset.UTC).toEpochMilli();
                LocalDateTime floored = LocalDateTime.ofInstant(Instant.ofEpochMilli(Math.floorDiv(localMillis, step) * step), ZoneOffset.UTC);
                // A local boundary that falls in a daylight saving gap or overlap is resolved by
                // the usual ZonedDateTime rules.
                return floored.atZone(zone()).toInstant().toEpochMilli();
        }
        // Week, month and year boundaries start at local midnight of the chosen date.
        return date.atStartOfDay(zone()).toInstant().toEpochMilli();
    }

    @Override
    public boolean supportsFloor() {
        return true;
    }

    @Override
    public long estimateMillis() {
        // ChronoUnit durations for months and years are estimates, about 30.4 and 365.2 days, so
        // the result is approximate.
        return amount * unit.chrono().getDuration().toMillis();
    }

    @Override
    public SimplePeriod multiply(int value) {
        // Unit and zone stay the same; only the count scales, so 5 minutes times 3 is 15 minutes.
        return new SimplePeriod(amount * value, unit, zone);
    }

    @Override
    public Map simple() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "period");
        map.put("amount", (double) amount);
        map.put("unit", unit.plural());
        if (zone != null)
            map.put("zone", zone.getId());
        return map;
    }

    /**
     * "5 minutes", "1 hour"; with a zone and full, the call form period(5, "minutes", "UTC").
     */
    @Override
    public String toString(boolean full) {
        // Amount 1 takes the singular; any other amount, 0 and negatives included, takes the
        // plural.
        String name = amount == 1 ? unit.singular() : unit.plural();
        if (full && zone != null)
            return "period(" + amount + ", " + LiteralRepresentation.toString(Type.STRING, name) + ", "
                    + LiteralRepresentation.toString(Type.STRING, zone.getId()) + ")";
        return amount + " " + name;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimplePeriod)) return false;
        SimplePeriod that = (SimplePeriod) o;
        // Zones compare with Objects.equals, so a null zone equals only another null zone.
        return amount == that.amount && unit == that.unit && Objects.equals(zone, that.zone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(amount, unit, zone);
    }
}
