/*
 * Reads the next queued argument as a comparable scalar and wraps it in a SortFieldImpl, always
 * passing false as its second argument.
 */
package net.elsaza.pipes.modules;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Fallback;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.SortField;
import net.elsaza.pipes.model.SortFieldImpl;
import net.elsaza.pipes.types.Type;

public class FallbackToSortField implements Fallback<SortField> {
    @Override
    public SortField create(ArgQueue args) throws PipeException {
        return new SortFieldImpl(args.scalar(Type.COMPARABLE).get(), false);
    }
}
