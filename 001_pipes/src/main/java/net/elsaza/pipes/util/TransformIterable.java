package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;

import net.elsaza.pipes.Evaluable;

/**
 * an {@link Iterable} that applies a scalar function.
 */
public class TransformIterable<T, Q> implements Iterable<Q>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Iterable<T> input;
	private final Evaluable<Q> scalarExpr;

	/**
	 * constructor.
	 *
	 * @param input
	 *            the input iterable
	 * @param scalarExpr
	 *            the expression to apply to each item of the input iterable.
	 */
	public TransformIterable(final Iterable<T> input, final Evaluable<Q> scalarExpr) {
		this.input = input;
		this.scalarExpr = scalarExpr;
	}

	@Override
	public Iterator<Q> iterator() {
		return new TransformIterator();
	}

	@Override
	public String toString() {
		return "(" + input + " |> " + scalarExpr + ')';
	}

	private class TransformIterator implements Iterator<Q>, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Each iterator() call opens a fresh input iterator, so the iterable can be walked again
		 * as long as the input allows it.
		 */
		private final Iterator<T> iterator = input.iterator();

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Q next() {
			// The expression is evaluated lazily, once per next() call and on every traversal.
			// Results are not cached, and exceptions reach the caller.
			return scalarExpr.eval(iterator.next());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
