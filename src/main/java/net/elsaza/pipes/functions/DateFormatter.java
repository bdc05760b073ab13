/*
 * Formats epoch-millisecond numbers as date strings and parses them back. It uses an optional
 * constant pattern, default yyyy-MM-dd'T'HH:mm:ss, and an optional constant zone id, default the
 * system zone. The pattern and zone strings and the ZoneId are stored. The DateTimeFormatter is
 * transient and rebuilt on demand by initFormatter, so it is recreated after deserialization.
 */
package net.elsaza.pipes.functions;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;

public class DateFormatter implements Cacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private final String formatStr;
    private final String zoneStr;

    private transient DateTimeFormatter formatter;
    private final ZoneId zone;

    public DateFormatter(ArgQueue args) throws PipeException {
        try {
            this.formatStr = args.constantValue(Type.STRING).getOptional();
            this.zoneStr = args.constantValue(Type.STRING).getOptional();
            // An unknown zone id makes ZoneId.of throw, and the catch turns that into a
            // PipeException.
            this.zone = zoneStr != null ? ZoneId.of(zoneStr) : ZoneId.systemDefault();
            initFormatter();
        } catch (Exception e) {
            throw PipeException.handle(e);
        }
    }

    /**
     * Lazily builds the formatter with the default formatting locale; withZone also supplies the
     * zone when the parsed text carries none.
     */
    private DateTimeFormatter initFormatter() {
        if (formatter == null)
            formatter = DateTimeFormatter
                    .ofPattern(formatStr != null ? formatStr : DEFAULT_PATTERN,
                            Locale.getDefault(Locale.Category.FORMAT))
                    .withZone(zone);
        return formatter;
    }

    public String format(Double value) {
        if (value == null)
            return null;

        // The millisecond value is truncated to a long, so 1500.9 is read as 1500 ms.
        return (initFormatter())
                .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(value.longValue()), zone));
    }

    public Double parse(String value) {
        if (value == null)
            return null;

        initFormatter();
        return Double.valueOf(ZonedDateTime.parse(value, initFormatter()).toInstant().toEpochMilli());
    }

    @Override
    public String toString() {
        // Empty when no pattern was given; the zone is shown only alongside a pattern.
        return formatStr != null
                ? Literal.newString(formatStr) + (zoneStr != null ? ", " + Literal.newString(zoneStr) : "")
                : "";
    }
}
