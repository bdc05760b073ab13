package net.elsaza.pipes;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import net.elsaza.pipes.ast.SourceLocation;

/**
 * The one error of the library: a message, and where in the query text it comes from, when known.
 */
public class PipeException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String rawMessage;
    private final SourceLocation location;

    public PipeException(String message) {
        this(message, (Throwable) null);
    }

    public PipeException(String format, Object... args) {
        this(String.format((Locale) null, format, args));
    }

    public PipeException(String message, Throwable cause) {
        this(message, cause, null);
    }

    private PipeException(String message, Throwable cause, SourceLocation location) {
        super(location != null ? message + " (at " + location + ")" : message, cause);
        this.rawMessage = message;
        this.location = location;
    }

    public SourceLocation location() {
        return location;
    }

    /**
     * The same error at the given location, unless it already has one.
     */
    public PipeException maybeAddSource(SourceLocation location) {
        if (this.location != null || location == null) return this;
        PipeException e = new PipeException(rawMessage, getCause(), location);
        e.setStackTrace(getStackTrace());
        return e;
    }

    public static void check(boolean condition, String format, Object... args) throws PipeException {
        if (!condition) throw new PipeException(format, args);
    }

    /**
     * Any throwable as a PipeException; wrappers of reflection and caches are unwrapped first.
     */
    public static PipeException handle(Throwable e) {
        while ((e instanceof InvocationTargetException || e instanceof ExecutionException) && e.getCause() != null)
            e = e.getCause();
        if (e instanceof PipeException) return (PipeException) e;
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return new PipeException(message, e);
    }
}
