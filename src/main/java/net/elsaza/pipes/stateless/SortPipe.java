package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SortField;
import com.google.common.collect.Ordering;
import net.elsaza.pipes.modules.FallbackToSortField;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.util.Iterables;

@Export("@sort")
@Help(key = "pipe-sort")
public class SortPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public SortPipe(ArgQueue args) throws PipeException {
        this(args.context(), args.arraySafe(SortField.class, new FallbackToSortField()));
    }

    public SortPipe(CompilerContext config, SortField... sorters) throws PipeException {
        super(config, new MyEvaluable(config, sorters));
    }

    public static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final SortField[] sorters;
        private final SeqType type;

        public MyEvaluable(CompilerContext config, SortField... sorters) throws PipeException {
            // At least one sort field is required; an empty list fails at construction.
            if (sorters.length == 0)
                throw new PipeException("Must define at least one sort property.");
            this.sorters = sorters;
            this.type = new SeqType(config.metadata().type());
        }

        @Override
        public String toString(boolean parens) {
            return BaseStatelessPipe.toString(parens, "@sort", Iterables.join(", ", sorters));
        }

        /**
         * This is the hook that TopPipe overrides. By default it returns a full sorted copy of the
         * input.
         */
        public <T> List<T> sortAsExpected(Scope scope, Ordering<Object> sorter, Iterable<T> object) {
            return sorter.sortedCopy(object);
        }

        @Override
        public Iterable eval(Scope scope, Iterable object) {
            if (object == null)
                return null;
            // Comparators are rebuilt from the scope on every eval, so they can depend on scope
            // values.
            List<Comparator<Object>> list = new ArrayList<>();
            for (SortField sorter : sorters)
                list.add(sorter.makeComparator(scope));
            Ordering<Object> sorter = Ordering.compound(list);
            return sortAsExpected(scope, sorter, object);
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            for (SortField sorter : sorters) {
                sorter.visit(scope, visitor);
            }
            return visitor;
        }

        @Override
        public SeqType type() {
            return type;
        }
    }
}
