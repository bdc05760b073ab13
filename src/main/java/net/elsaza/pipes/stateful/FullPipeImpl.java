package net.elsaza.pipes.stateful;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.FullPipe;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.types.Metadata;

/**
 * ".filter(filter, pipe)": a pipe with the filter that picks its events. As a pipe it runs the
 * unfiltered pipe; the runtime applies the filter. Prints as "filter | pipe".
 */
@Export(".filter")
@Help(omit = true)
public class FullPipeImpl implements FullPipe {
    private static final long serialVersionUID = 1L;
    private final Filter filter;
    private final Pipe pipe;

    public FullPipeImpl(ArgQueue args) throws PipeException {
        this(args.get(Filter.class), args.get(Pipe.class));
    }

    public FullPipeImpl(Filter filter, Pipe pipe) {
        this.filter = filter;
        this.pipe = pipe;
    }

    public static String makeString(Filter filter, Pipe pipe) {
        return filter + " | " + pipe;
    }

    @Override
    public Filter filter() {
        return filter;
    }

    @Override
    public Pipe unfiltered() {
        return pipe;
    }

    @Override
    public Metadata metadata() {
        return pipe.metadata();
    }

    @Override
    public PipeInstance newInstance(Sink listener) {
        return pipe.newInstance(listener);
    }

    @Override
    public boolean split() {
        return pipe.split();
    }

    /** The filter stays with the mapper, which is the part that sees the events. */
    @Override
    public Pipe mapper() {
        return new FullPipeImpl(filter, pipe.mapper());
    }

    @Override
    public Pipe reducer() {
        return pipe.reducer();
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return pipe.visit(scope, visitor);
    }

    @Override
    public String toString() {
        return makeString(filter, pipe);
    }
}
