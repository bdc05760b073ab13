/*
 * Builds a DecimalFormat from an optional constant pattern and an optional locale read from the
 * argument queue, then formats doubles to strings and parses strings back to doubles. When neither
 * argument is given, no formatter is built and both directions fall back to the plain STRING and
 * NUMBER casts. format and parse are synchronized because DecimalFormat keeps mutable internal
 * state and is not thread-safe.
 */
package net.elsaza.pipes.functions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Literal;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;

public class NumberFormatter implements Cacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;
    private static final Pattern REMOVE_NON_LETTERS = Pattern.compile("[^\\w]");
    private final DecimalFormat formatter;
    private final String repr;

    public NumberFormatter(ArgQueue queue) throws PipeException {
        // The first constant is the pattern and the second the locale, and either may be absent.
        String format = queue.constantValue(Type.STRING).getOptional();
        String locale = queue.constantValue(Type.STRING).getOptional();
        this.repr = decideRepr(format, locale);
        this.formatter = safeFormat(format, locale);
    }

    private static DecimalFormat safeFormat(String format, String locale) throws PipeException {
        if (locale == null && format == null)
            return null;

        try {
            // A locale given without a pattern still needs one; this pattern prints up to six
            // fractional digits and no trailing zeros, so 2.50 becomes "2.5".
            if (format == null)
                format = "0.######";

            DecimalFormatSymbols symbols = makeLocale(locale);
            return new DecimalFormat(format, symbols);
        } catch (Exception e) {
            throw PipeException.handle(e);
        }
    }

    private static DecimalFormatSymbols makeLocale(String locale) {
        if (locale == null)
            return new DecimalFormatSymbols(Locale.US);

        String language = "";
        String country = "";
        String variant = "";

        // Non-word characters are stripped, so "pt_BR" and "pt-BR" both become "ptBR": language
        // "pt", country "BR", empty variant. A three-letter input such as "ptB" sets only the
        // language.
        locale = REMOVE_NON_LETTERS.matcher(locale).replaceAll("");
        if (locale.length() >= 2)
            language = locale.substring(0, 2);
        if (locale.length() >= 4) {
            country = locale.substring(2, 4);
            variant = locale.substring(4);
        }

        // Codes with no three-letter ISO form make getISO3Language or getISO3Country throw, which
        // is reported here as an IllegalArgumentException; safeFormat's catch then turns it into a
        // PipeException.
        if (isInvalid(new Locale(language, country, variant)))
            throw new IllegalArgumentException("Invalid locale: " + locale);

        return new DecimalFormatSymbols(new Locale(language, country, variant));
    }

    private static boolean isInvalid(Locale locale) {
        try {
            return locale.getISO3Language() == null || locale.getISO3Country() == null;
        } catch (MissingResourceException e) {
            return true;
        }
    }

    private String decideRepr(String format, String locale) {
        return Literal.newString(format) + (locale != null ? ", " + Literal.newString(locale) : "");
    }

    public synchronized String format(Double operand) {
        if (operand == null)
            return null;

        // No pattern and no locale were given, so the generic number-to-string cast is used.
        if (this.formatter == null)
            return Type.STRING.cast(operand);

        return formatter.format(operand);
    }

    public synchronized Double parse(String operand) throws ParseException {
        if (operand == null)
            return null;

        if (formatter == null)
            return Type.NUMBER.cast(operand);

        return formatter.parse(operand).doubleValue();
    }

    @Override
    public String toString() {
        return repr;
    }
}
