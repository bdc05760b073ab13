/*
 * Captures the compiling context's metadata as a simple map once, in the constructor, and hands
 * that same map back on every eval call.
 */
package net.elsaza.pipes.functions;

import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Cacheable;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.PipeException;

public class MetadataSpec implements Cacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;

    private final Map result;

    public MetadataSpec(ArgQueue queue) throws PipeException {
        this.result = queue.context().metadata().simple();
    }

    public Map eval() {
        return result;
    }

    @Override
    public String toString() {
        // Adds no text to the printed form of the call.
        return "";
    }
}
