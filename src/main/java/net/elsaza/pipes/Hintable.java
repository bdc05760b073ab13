package net.elsaza.pipes;

import net.elsaza.pipes.types.Type;

/**
 * Something whose result type can be narrowed once the expected type is known, as a cast does.
 */
public interface Hintable {
    Hintable hint(Type<?> type) throws PipeException;
}
