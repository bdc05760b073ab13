/*
 * Lazily runs the elements of a source iterable through a pipe and iterates over what the pipe
 * emits. Each iterator creates its own pipe instance, whose sink appends every emitted row or raw
 * item to a queue. The iterator feeds source elements in one at a time until the queue holds
 * output. It destroys the instance once the source is exhausted and the queue has drained, so one
 * input may give zero or many outputs.
 */
package net.elsaza.pipes.util;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeInstance;
import net.elsaza.pipes.RawEvent;
import net.elsaza.pipes.RowList;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.Type;

public class PipeIterable implements Iterable {

    private final Iterable iterable;
    private final Pipe pipe;

    public PipeIterable(Iterable iterable, Pipe pipe) {
        this.iterable = iterable;
        this.pipe = pipe;
    }

    @Override
    public Iterator iterator() {
        return new MyIterator();
    }

    @Override
    public String toString() {
        return "("
                + LiteralRepresentation.toString(Type.SEQ, iterable)
                + " |> [" + pipe + "])";
    }

    private class MyIterator implements Iterator {

        private final Iterator it;
        private final PipeInstance instance;
        private final Queue queue;
        private boolean finished = false;

        public MyIterator() {
            it = iterable.iterator();
            queue = new ArrayDeque();
            instance = pipe.newInstance(new Sink() {
                @Override
                public void onEvent(RowFields fields, RowList rows) {
                    com.google.common.collect.Iterables.addAll(queue, rows);
                }
                @Override
                public void onRaw(RawEvent raw) {
                    com.google.common.collect.Iterables.addAll(queue, raw);
                }
            });
            // Filling the queue up front lets hasNext be a plain emptiness check.
            moveNext();
        }

        private boolean moveNext() {
            if (finished) return false;
            while (it.hasNext() && queue.isEmpty()) instance.flow(it.next());
            // The queue is checked again after destroy, so anything the sink receives during
            // destroy is still returned; once finished is set, no further input is pulled.
            if (queue.isEmpty()) {
                instance.destroy();
                finished = true;
            }
            return !queue.isEmpty();
        }

        @Override
        public boolean hasNext() {
            return !queue.isEmpty();
        }

        @Override
        public Object next() {
            if (queue.isEmpty()) throw new NoSuchElementException();
            Object next = queue.poll();
            // Refilling right after the last queued item is taken keeps hasNext accurate without
            // it pulling input itself.
            if (queue.isEmpty()) moveNext();
            return next;
        }
    }
}
