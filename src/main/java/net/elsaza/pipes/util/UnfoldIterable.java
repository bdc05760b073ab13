/*
 * Produces a lazily generated sequence by repeatedly applying a scalar to a state. Each evaluation
 * yields a Row whose first entry is the next element and whose second entry is the state for the
 * following call, and a null Row ends the sequence. Every iterator restarts from the initial state
 * with the shared scope and stays one evaluation ahead of what next has returned.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.Type;

public class UnfoldIterable implements Iterable, Serializable {
    private static final long serialVersionUID = 1L;

    private final Scope scope;
    private final Object initialState;
    private final Scalar<Row> scalar;

    public UnfoldIterable(Scope scope, Object initialState, Scalar<Row> scalar) {
        this.scope = scope;
        this.initialState = initialState;
        this.scalar = scalar;
    }

    @Override
    public Iterator iterator() {
        return new MyIterator();
    }

    @Override
    public String toString() {
        return "unfold(" + LiteralRepresentation.toString(Type.infer(initialState), initialState) + ", " + scalar + ")";
    }

    private class MyIterator implements Iterator {
        private boolean finished = false;
        private Object currentState, currentObject;

        /**
         * Evaluates the first step eagerly so hasNext can answer without calling the scalar; a
         * null Row on the first call gives an empty iteration.
         */
        private MyIterator() {
            currentState = initialState;
            moveNext();
        }

        private boolean moveNext() {
            if (finished) return false;

            Row returned = scalar.eval(scope, currentState);
            if (returned == null) {
                finished = true;
                return true;
            }

            // Missing entries become null, so a one-entry Row yields its element and passes null
            // as the next state.
            currentObject = returned.size() > 0 ? returned.get(0) : null;
            currentState = returned.size() > 1 ? returned.get(1) : null;

            finished = false;
            return false;
        }

        @Override
        public boolean hasNext() {
            return !finished;
        }

        @Override
        public Object next() {
            if (finished) throw new NoSuchElementException();

            Object current = currentObject;
            moveNext();
            return current;
        }
    }
}
