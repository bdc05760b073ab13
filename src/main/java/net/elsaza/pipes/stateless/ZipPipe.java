/*
 * For each incoming event, evaluates a sequence argument and zips the resulting sequences position
 * by position, giving one list per index that holds that index's element from every sequence. The
 * argument is read as an optional scalar, with FallbackToUnderscore as its fallback. MyEvaluable
 * fixes the expression and its result type at construction. eval builds the per-event sequences
 * eagerly, while ZipIterable pairs them lazily each time it is iterated. The zip stops at the
 * shortest sequence, and a null sequence is treated as empty.
 */
package net.elsaza.pipes.stateless;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.model.Cast;
import net.elsaza.pipes.modules.FallbackToUnderscore;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

@Export("@zip")
@Help(key = "pipe-zip")
public class ZipPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public ZipPipe(ArgQueue args) throws PipeException {
        super(args.context(), new MyEvaluable(args));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final Scalar<Iterable> expr;
        private final SeqType type;

        public MyEvaluable(ArgQueue args) throws PipeException {
            this.expr = Cast.maybeHint(args.scalar(Type.SEQ).getOptional(new FallbackToUnderscore(Type.SEQ)),
                    Type.SEQ);
            SeqType seqType = Type.extract(this.expr.type(), SeqType.class);
            // Each output element is itself a list of elements, so the result type is a SeqType
            // built around the argument's sequence type.
            this.type = new SeqType(seqType);
        }

        /**
         * Null events give null. Otherwise each event contributes one sequence, in event order.
         * For example, two events whose expressions give [1,2,3] and [x,y] zip to [1,x] and then
         * [2,y].
         */
        public Iterable eval(Scope scope, Iterable events) {
            if (events == null)
                return null;

            List<Iterable<Object>> result = new ArrayList<>();
            for (Object o : events)
                result.add(expr.eval(scope, o));

            return new ZipIterable(result);
        }

        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            return expr.visit(scope, visitor);
        }

        public SeqType type() {
            return type;
        }

        public String toString(boolean parens) {
            return BaseStatelessPipe.toString(parens, "@zip", expr);
        }
    }

    private static class ZipIterable implements Iterable<Iterable<Object>>, Serializable {
        private static final long serialVersionUID = 1L;
        private final List<Iterable<Object>> iterables;

        public ZipIterable(List<Iterable<Object>> iterables) {
            this.iterables = iterables;
        }

        /**
         * Fresh iterators are made on each call, so the same ZipIterable can be iterated more than
         * once.
         */
        public Iterator<Iterable<Object>> iterator() {
            final List<Iterator<Object>> iterators = new ArrayList<>();
            for (Iterable<Object> iterable : iterables)
                iterators.add(iterable != null ? iterable.iterator() : Collections.<Object>emptyIterator());

            return new Iterator<Iterable<Object>>() {
                // True only while every underlying iterator still has an element; the first
                // exhausted one stops the zip.
                public boolean hasNext() {
                    boolean hasNext = true;
                    for (Iterator<Object> i : iterators)
                        hasNext = hasNext && i.hasNext();
                    return hasNext;
                }

                public Iterable<Object> next() {
                    // The check comes first so that a shorter sequence ends the zip with
                    // NoSuchElementException rather than advancing only some of the iterators.
                    if (!hasNext())
                        throw new NoSuchElementException("no more elements");

                    List<Object> list = new ArrayList<>(iterators.size());
                    for (Iterator<Object> i : iterators)
                        list.add(i.next());
                    return list;
                }
            };
        }
    }
}
