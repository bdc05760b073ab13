/*
 * Base for fork outputs that work with exactly one output type across the merged metadata. The
 * type is worked out once in the constructor and reported by restrictedOutput, which ForkPipe uses
 * to decide when items produce output.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.Set;

import net.elsaza.pipes.PipeException;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Output;
import net.elsaza.pipes.types.OutputType;

public abstract class CombiningOutput implements ForkOutput {
    private final Metadata metadata;
    private final OutputType outputType;

    protected CombiningOutput(Metadata metadata) throws PipeException {
        this.metadata = metadata;
        this.outputType = decideOutput(metadata);
    }

    private OutputType decideOutput(Metadata metadata) throws PipeException {
        Set<OutputType> types = Sets.newHashSet();
        for (Output output : metadata.output()) {
            types.add(output.type());
        }
        // The set collapses repeats, so outputs ITEM, ITEM give one type and pass. ITEM plus TIMED
        // throws, and so does metadata with no outputs at all.
        if (types.size() != 1)
        throw new PipeException("Must have one (and only one) output type. All types: %s", types);
        // The set holds exactly one element here, so the null default is never returned.
        return Iterables.getFirst(types, null);
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public OutputType restrictedOutput() {
        return outputType;
    }
}
