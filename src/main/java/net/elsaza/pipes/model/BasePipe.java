/*
 * Base for pipes that don't split: the pipe serves as its own mapper, and each reducer call
 * returns a new EmptyPipe built with the same metadata. The metadata given at construction is
 * returned as it is, and toString is empty.
 */
package net.elsaza.pipes.model;

import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.stateless.EmptyPipe;
import net.elsaza.pipes.types.Metadata;

public abstract class BasePipe implements Pipe {
    private Metadata metadata;

    public BasePipe(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean split() {
        return false;
    }

    @Override
    public Pipe mapper() {
        return this;
    }

    @Override
    public Pipe reducer() {
        return new EmptyPipe(metadata);
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "";
    }
}
