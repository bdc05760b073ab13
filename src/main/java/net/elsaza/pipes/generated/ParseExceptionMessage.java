package net.elsaza.pipes.generated;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.SourceLocation;

/**
 * Turns what the parsers throw into a PipeException that names the line and column of the fault.
 */
public abstract class ParseExceptionMessage {
    /** A message the grammar wrote with its own place, which it keeps instead of the given one. */
    private static final Pattern AT = Pattern.compile("(?s)(.*) \\(at line (\\d+), column (\\d+)\\)");

    public static PipeException handle(Throwable e, SourceLocation location) {
        if (e instanceof ParseException && ((ParseException) e).currentToken != null) {
            Token next = ((ParseException) e).currentToken.next;
            String found = next.kind == 0 ? "end of text" : "'" + next.image + "'";
            // The end of an empty text stands at line 0: it is the text's first place.
            return new PipeException("Syntax error: unexpected " + found, e)
                    .maybeAddSource(new SourceLocation(Math.max(next.beginLine, 1), Math.max(next.beginColumn, 1)));
        }
        Matcher at = AT.matcher(String.valueOf(e.getMessage()));
        if (e instanceof ParseException && at.matches())
            return new PipeException("Syntax error: " + at.group(1), e)
                    .maybeAddSource(new SourceLocation(Integer.parseInt(at.group(2)), Integer.parseInt(at.group(3))));
        if (e instanceof ParseException || e instanceof TokenMgrError)
            return new PipeException("Syntax error: " + e.getMessage(), e).maybeAddSource(location);
        return PipeException.handle(e).maybeAddSource(location);
    }
}
