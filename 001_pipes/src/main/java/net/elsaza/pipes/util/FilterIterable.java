package net.elsaza.pipes.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.elsaza.pipes.Evaluable;

/**
 * an {@link Iterable} that applies a simple lazy filter function.
 */
public class FilterIterable<T> implements Iterable<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Iterable<T> input;
	private final Evaluable<Boolean> filterExpr;

	/**
	 * Constructor.
	 *
	 * @param input
	 *            the input iterable
	 * @param filterExpr
	 *            the expression to test each item of the input iterable.
	 */
	public FilterIterable(final Iterable<T> input, final Evaluable<Boolean> filterExpr) {
		this.input = input;
		this.filterExpr = filterExpr;
	}

	@Override
	public Iterator<T> iterator() {
		return new FilterIterator();
	}

	@Override
	public String toString() {
		return "(" + input + " |> @filter(" + filterExpr + "))";
	}

	private class FilterIterator implements Iterator<T>, Serializable {
		private static final long serialVersionUID = 1L;

		private final Iterator<T> iterator = input.iterator();
		private boolean hasNext;
		private T current = null;

		@Override
		public boolean hasNext() {
			// Skips input items until one passes the filter. Only Boolean.TRUE counts, so false
			// and null results both drop the item. Repeated calls keep the buffered match without
			// consuming more input.
			while (!hasNext && iterator.hasNext()) {
				T value = iterator.next();
				if (Boolean.TRUE.equals(filterExpr.eval(value))) {
					current = value;
					hasNext = true;
				}
			}

			return hasNext;
		}

		@Override
		public T next() {
			if (!hasNext())
				throw new NoSuchElementException();
			// Clearing the flag makes the next hasNext() advance past the returned item instead of
			// returning it again.
			hasNext = false;
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
