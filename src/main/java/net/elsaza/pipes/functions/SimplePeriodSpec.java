/*
 * Checks the amount, unit and optional zone arguments of a period function when they are
 * constants, and throws PipeException for bad values. It keeps no state, and arguments that are
 * not constants are left unchecked.
 */
package net.elsaza.pipes.functions;

import java.time.ZoneId;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.time.PeriodUnit;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.ConstantHelper;

public class SimplePeriodSpec implements Cacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;

    public SimplePeriodSpec(ArgQueue args) throws PipeException {
        args = args.copy();

        Double amount = getConstantValue(args.scalar(Type.NUMBER).get(), "amount", false);
        // amount is truncated before the check, so 0.5 counts as 0 and is rejected along with
        // negative amounts.
        if (amount != null && amount.intValue() <= 0)
            throw new PipeException("Invalid amount value: %d", amount.intValue());

        String unit = getConstantValue(args.scalar(Type.STRING).get(), "unit", false);
        // Only checks that the unit name resolves; the result is discarded.
        if (unit != null) PeriodUnit.fromName(unit);

        makeZone(getConstantValue(args.scalar(Type.STRING).getOptional(), "zone", true));
    }

    public static ZoneId makeZone(String zone) {
        if (zone == null) return null;
        // ZoneId.of throws on an unknown or malformed zone id.
        return ZoneId.of(zone);
    }

    private <T> T getConstantValue(Scalar<T> expr, String name, boolean allowNull) throws PipeException {
        // An expression that is not constant yields null, which the callers above treat as nothing
        // to check.
        if (!ConstantHelper.isConstant(expr)) return null;
        T value = (T) ConstantHelper.evaluate(expr);
        if (value == null && !allowNull)
            throw new PipeException("Invalid null value for parameter: %s", name);
        return value;
    }

    @Override
    public String toString() {
        return "";
    }
}
