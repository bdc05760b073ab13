package net.elsaza.pipes.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * The fire times of a 5-field cron pattern (minute hour day-of-month month day-of-week), in the zone
 * (UTC when null). Fields take *, numbers, ranges a-b, lists a,b and steps after a star, a range
 * or a start (a-b/2, a/3 from a to the end). Day of week runs 0-7, 0 and 7 both Sunday. As in
 * cron, when neither day field starts with *, a day matches either one. add moves to the times-th fire after a time, sub to the times-th before it.
 */
public class CronPeriod implements Period {
    private static final long serialVersionUID = 1L;

    private final String pattern;
    private final ZoneId zone;
    private final int times;
    private final long minutes, hours, days, months, weekdays;
    private final boolean eitherDay;

    public CronPeriod(String pattern, ZoneId zone) throws PipeException {
        this.pattern = pattern;
        this.zone = zone;
        this.times = 1;
        String[] fields = pattern.trim().split("\\s+");
        PipeException.check(fields.length == 5, "Cron pattern must have 5 fields: %s", pattern);
        try {
            minutes = parseField(fields[0], 0, 59);
            hours = parseField(fields[1], 0, 23);
            days = parseField(fields[2], 1, 31);
            months = parseField(fields[3], 1, 12);
            long dow = parseField(fields[4], 0, 7);
            weekdays = (dow | (dow >>> 7)) & 0x7f;
        } catch (IllegalArgumentException e) {
            throw new PipeException("Invalid cron pattern: %s", pattern);
        }
        eitherDay = !fields[2].startsWith("*") && !fields[4].startsWith("*");
    }

    private CronPeriod(CronPeriod base, int times) {
        this.pattern = base.pattern;
        this.zone = base.zone;
        this.times = times;
        this.minutes = base.minutes;
        this.hours = base.hours;
        this.days = base.days;
        this.months = base.months;
        this.weekdays = base.weekdays;
        this.eitherDay = base.eitherDay;
    }

    private static long parseField(String field, int min, int max) {
        long mask = 0;
        for (String part : field.split(",", -1)) {
            int slash = part.indexOf('/');
            String range = slash < 0 ? part : part.substring(0, slash);
            int step = slash < 0 ? 1 : Integer.parseInt(part.substring(slash + 1));
            int lo = min, hi = max;
            if (!range.equals("*")) {
                int dash = range.indexOf('-');
                lo = Integer.parseInt(dash < 0 ? range : range.substring(0, dash));
                hi = dash >= 0 ? Integer.parseInt(range.substring(dash + 1)) : slash >= 0 ? max : lo;
            }
            if (lo < min || hi > max || lo > hi || step <= 0)
                throw new IllegalArgumentException(part);
            for (int v = lo; v <= hi; v += step)
                mask |= 1L << v;
        }
        return mask;
    }

    private static boolean has(long mask, int value) {
        return (mask & (1L << value)) != 0;
    }

    private boolean dayMatches(LocalDate date) {
        boolean dom = has(days, date.getDayOfMonth());
        boolean dow = has(weekdays, date.getDayOfWeek().getValue() % 7);
        return eitherDay ? dom || dow : dom && dow;
    }

    private ZoneId zone() {
        return zone != null ? zone : ZoneOffset.UTC;
    }

    /**
     * The first fire strictly after (forward) or strictly before time. Non-matching fields skip
     * their whole unit: forward to its start, backward to its last minute.
     */
    private long fire(long time, boolean forward) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(forward ? time : time - 1), zone())
                .truncatedTo(ChronoUnit.MINUTES);
        if (forward)
            t = t.plusMinutes(1);
        int startYear = t.getYear();
        while (true) {
            // 10 years cover any reachable date such as Feb 29 on a weekday; beyond that it never fires.
            if (Math.abs(t.getYear() - startYear) > 10)
                throw new IllegalStateException("Cron pattern never fires: " + pattern);
            if (!has(months, t.getMonthValue())) {
                LocalDateTime start = t.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
                t = forward ? start.plusMonths(1) : start.minusMinutes(1);
            } else if (!dayMatches(t.toLocalDate())) {
                LocalDateTime start = t.truncatedTo(ChronoUnit.DAYS);
                t = forward ? start.plusDays(1) : start.minusMinutes(1);
            } else if (!has(hours, t.getHour())) {
                LocalDateTime start = t.truncatedTo(ChronoUnit.HOURS);
                t = forward ? start.plusHours(1) : start.minusMinutes(1);
            } else if (!has(minutes, t.getMinute())) {
                t = forward ? t.plusMinutes(1) : t.minusMinutes(1);
            } else {
                // Around a daylight saving change the local time may map back across time.
                long result = t.atZone(zone()).toInstant().toEpochMilli();
                if (forward ? result > time : result < time)
                    return result;
                t = forward ? t.plusMinutes(1) : t.minusMinutes(1);
            }
        }
    }

    @Override
    public long add(long time) {
        for (int i = 0; i < times; i++)
            time = fire(time, true);
        return time;
    }

    @Override
    public long sub(long time) {
        for (int i = 0; i < times; i++)
            time = fire(time, false);
        return time;
    }

    @Override
    public long floor(long time) {
        return fire(time + 1, false);
    }

    @Override
    public boolean supportsFloor() {
        return true;
    }

    /**
     * The gap between the first two fires after the epoch, times the multiplier.
     */
    @Override
    public long estimateMillis() {
        long first = fire(0, true);
        return (fire(first, true) - first) * times;
    }

    @Override
    public CronPeriod multiply(int value) {
        return new CronPeriod(this, times * value);
    }

    @Override
    public Map simple() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "cron");
        map.put("pattern", pattern);
        if (zone != null)
            map.put("zone", zone.getId());
        if (times != 1)
            map.put("times", (double) times);
        return map;
    }

    /**
     * cron("0 * * * *"), or cron("0 * * * *", "Europe/Paris") when full; a multiplied period adds
     * " * times".
     */
    @Override
    public String toString(boolean full) {
        StringBuilder builder = new StringBuilder("cron(").append(LiteralRepresentation.toString(Type.STRING, pattern));
        if (full && zone != null)
            builder.append(", ").append(LiteralRepresentation.toString(Type.STRING, zone.getId()));
        builder.append(')');
        if (times != 1)
            builder.append(" * ").append(times);
        return builder.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CronPeriod)) return false;
        CronPeriod that = (CronPeriod) o;
        return times == that.times && pattern.equals(that.pattern) && Objects.equals(zone, that.zone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, zone, times);
    }
}
