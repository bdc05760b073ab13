package net.elsaza.pipes;

/**
 * A pipe that maps each batch on its own, so it can also run over a seq.
 */
public interface StatelessPipe extends Pipe {
    PipeSeqEvaluable evaluable();
}
