package net.elsaza.pipes.generated;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.SourceLocation;

/**
 * Turns what the parsers throw into a PipeException that names the line and column of the fault.
 */
public abstract class ParseExceptionMessage {
    public static PipeException handle(Throwable e, SourceLocation location) {
        if (e instanceof ParseException && ((ParseException) e).currentToken != null) {
            Token next = ((ParseException) e).currentToken.next;
            String found = next.kind == 0 ? "end of text" : "'" + next.image + "'";
            return new PipeException("Syntax error: unexpected " + found, e)
                    .maybeAddSource(new SourceLocation(next.beginLine, next.beginColumn));
        }
        if (e instanceof ParseException || e instanceof TokenMgrError)
            return new PipeException("Syntax error: " + e.getMessage(), e).maybeAddSource(location);
        return PipeException.handle(e).maybeAddSource(location);
    }
}
