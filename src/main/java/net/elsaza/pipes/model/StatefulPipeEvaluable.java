package net.elsaza.pipes.model;

import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SeqEvaluable;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.PipeIterable;

/**
 * Runs any pipe over a sequence: a new instance per iteration takes every element and the result
 * is all it emits, in order (see PipeIterable).
 */
public class StatefulPipeEvaluable implements SeqEvaluable {
    private static final long serialVersionUID = 1L;
    private final Pipe pipe;
    private final SeqType type;

    public StatefulPipeEvaluable(Pipe pipe) {
        this.pipe = pipe;
        this.type = new SeqType(pipe.metadata().type());
    }

    @Override
    public Object eval(Scope scope, Iterable seq) {
        return seq == null ? null : new PipeIterable(seq, pipe);
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return pipe.visit(scope, visitor);
    }

    @Override
    public boolean justMap() {
        return false;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return "[" + pipe + "]";
    }
}
