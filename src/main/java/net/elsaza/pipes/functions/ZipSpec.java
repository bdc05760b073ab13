package net.elsaza.pipes.functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ConstantPropertySink;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.LiteralRepresentation;

/**
 * Type and evaluation of zip(a, b, ...): a seq whose i-th element is the list of the i-th elements
 * of every argument, as long as the shortest one. The element type is Type.min of the arguments'
 * element types.
 */
public class ZipSpec implements TypedCacheable, ConstantPropertySink {
    private static final long serialVersionUID = 1L;

    private final Type type;

    public ZipSpec(ArgQueue args) throws PipeException {
        // Reads every argument from a copy, leaving the queue for zip itself.
        Expression<Iterable>[] its = args.copy().expression(Type.SEQ).array();
        Type element = null;
        for (Expression<Iterable> it : its) {
            // An argument of unknown type (object) is a seq of objects.
            Type item = ((SeqType) new SameSeqTypeSpec(it.type()).type()).type();
            element = element == null ? item : Type.min(element, item);
        }
        this.type = new SeqType(new SeqType(element != null ? element : Type.OBJECT));
    }

    public Iterable eval(Iterable... its) {
        return new ZipIterable(its);
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * A null argument counts as empty, so it makes the whole zip empty.
     */
    private static class ZipIterable implements Iterable<List<Object>>, Serializable {
        private static final long serialVersionUID = 1L;
        private final Iterable[] its;

        ZipIterable(Iterable[] its) {
            this.its = its;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("zip(");
            for (int i = 0; i < its.length; i++)
                builder.append(i > 0 ? ", " : "").append(LiteralRepresentation.toString(Type.SEQ, its[i]));
            return builder.append(')').toString();
        }

        @Override
        public Iterator<List<Object>> iterator() {
            List<Iterator<?>> iterators = new ArrayList<>();
            for (Iterable it : its)
                iterators.add(it != null ? it.iterator() : Collections.emptyIterator());
            return new Iterator<List<Object>>() {
                @Override
                public boolean hasNext() {
                    if (iterators.isEmpty()) return false;
                    for (Iterator<?> it : iterators)
                        if (!it.hasNext()) return false;
                    return true;
                }

                @Override
                public List<Object> next() {
                    if (!hasNext()) throw new NoSuchElementException();
                    List<Object> list = new ArrayList<>(iterators.size());
                    for (Iterator<?> it : iterators)
                        list.add(it.next());
                    return list;
                }
            };
        }
    }
}
