package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SortField;
import com.google.common.collect.Ordering;
import net.elsaza.pipes.modules.FallbackToSortField;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

@Export("@top")
@Help(key = "pipe-top")
public class TopPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public TopPipe(ArgQueue args) throws PipeException {
        // The count is truncated to an int by intValue.
        this(
                args.context(), args.groupBy(),
                args.constantValue(Type.NUMBER).get().intValue(),
                args.arraySafe(SortField.class, new FallbackToSortField())
        );
    }

    public TopPipe(CompilerContext config, GroupBy group, int top, SortField... sorters) throws PipeException {
        super(config, new MyEvaluable(config, group, top, sorters));
    }

    private static class MyEvaluable extends SortPipe.MyEvaluable {
        private static final long serialVersionUID = 1L;
        private final GroupBy group;
        private final int top;
        private final String repr1;
        private final String repr2;

        public MyEvaluable(CompilerContext config, GroupBy group, int top, SortField[] sorters) throws PipeException {
            super(config, sorters);
            // top must be at least 1, so a full queue always has a head to compare against.
            if (top <= 0)
                throw new PipeException("Top number must be greater than zero.");
            this.group = group;
            this.top = top;
            // Both string forms are built once, since group, top and sorters are final.
            this.repr1 = makeRepr(true, group, top, sorters);
            this.repr2 = makeRepr(false, group, top, sorters);
        }

        private String makeRepr(boolean parens, GroupBy group, int top, SortField[] sorters) {
            return BaseStatelessPipe.toString(parens, "@top",
                top + ", " + Iterables.join(", ", sorters) + (group.size() > 0 ? (" " + group) : ""));
        }

        @Override
        public <T> List<T> sortAsExpected(Scope scope, Ordering<Object> sorter, Iterable<T> object) {
            // each group keeps its best "top" rows; the head of the queue is the worst of them
            GroupBy.State<PriorityQueue<T>> state = group.newState(
                    s -> new PriorityQueue<>(top, sorter.reverse()));
            for (T row : object) {
                // Null rows are never ranked or returned.
                if (row == null)
                    continue;
                PriorityQueue<T> queue = state.get(scope, row);
                // The queue is full when its size equals top. A new row replaces the head only if
                // it sorts strictly before it, so on ties the earlier row stays. For example, with
                // top 2 ascending and rows 5, 3, 8, 1, the queue ends as {3, 1} and the output is
                // 1, 3.
                if (queue.size() + 1 > top) {
                    if (sorter.compare(queue.peek(), row) > 0) {
                        queue.poll();
                        queue.add(row);
                    }
                } else {
                    queue.add(row);
                }
            }

            List<T> list = new ArrayList<>();
            // Groups are concatenated in the state's iteration order; rows are sorted only within
            // each group.
            for (PriorityQueue<T> priorityQueue : state) {
                list.addAll(sorter.sortedCopy(priorityQueue));
            }
            return list;
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            group.visit(scope, visitor);
            return super.visit(scope, visitor);
        }

        @Override
        public String toString(boolean parens) {
            return parens ? repr1 : repr2;
        }
    }
}
