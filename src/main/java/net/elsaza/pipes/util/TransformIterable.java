/*
 * Lazily maps an iterable through an expression: each next evaluates scalarExpr against the shared
 * scope with the following input element. Nothing is cached, so every call to iterator starts a
 * new pass over the input and evaluates the expression again.
 */
package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;

import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Scope;

public class TransformIterable<T, Q> implements Iterable<Q>, Serializable{
    private static final long serialVersionUID = 1L;
    private final Scope scope;
    private final Iterable<? extends T> input;
    private final Evaluable<? extends Q> scalarExpr;

    public TransformIterable(Scope scope, Iterable<? extends T> input, Evaluable<? extends Q> expr) {
        this.input = input;
        this.scope = scope;
        this.scalarExpr = expr;
    }

    @Override
    public Iterator<Q> iterator() {
        return new TransformIterator();
    }

    @Override
    public String toString() {
        return "(" + input + " |> " + scalarExpr + ")";
    }

    private class TransformIterator implements Iterator<Q>, Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The input iterator is opened when the transforming iterator is created, not on the first
         * hasNext.
         */
        private final Iterator<? extends T> iterator = input.iterator();

        public TransformIterator() {
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Q next() {
            return scalarExpr.eval(scope, iterator.next());
        }
    }
}
