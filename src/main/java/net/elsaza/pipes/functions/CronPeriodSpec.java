/*
 * Builds a CronPeriod once, when the function's arguments are declared, from a required constant
 * pattern string and an optional constant time-zone id. make then returns that same period on each
 * call.
 */
package net.elsaza.pipes.functions;

import java.time.ZoneId;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.modules.FallbackToConstant;
import net.elsaza.pipes.time.CronPeriod;
import net.elsaza.pipes.types.Type;

public class CronPeriodSpec implements Cacheable {
    private static final long serialVersionUID = 1L;

    private final CronPeriod period;

    public CronPeriodSpec(ArgQueue args) throws PipeException {
        // Any failure, including an unknown zone id rejected by ZoneId.of, is rethrown through
        // PipeException.handle.
        try {
            String pattern = args.constantValue(Type.STRING).get();
            String timeZonePattern = args.constantValue(Type.STRING).getOptional(new FallbackToConstant<String>(null));
            this.period = makePeriod(pattern, timeZonePattern);
        } catch (Exception e) {
            throw PipeException.handle(e);
        }
    }

    public static ZoneId makeZone(String timeZonePattern) throws PipeException {
        // A missing zone yields a null ZoneId, which is passed on to CronPeriod as is.
        if (timeZonePattern == null)
            return null;
        return ZoneId.of(timeZonePattern);
    }

    public static CronPeriod makePeriod(String pattern, String timeZonePattern) throws PipeException {
        return new CronPeriod(pattern, makeZone(timeZonePattern));
    }

    public CronPeriod make() {
        return period;
    }
}
