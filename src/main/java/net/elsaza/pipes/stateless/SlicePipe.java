package net.elsaza.pipes.stateless;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.SliceIterable;

@Export("@slice")
@Help(key = "pipe-slice")
public class SlicePipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    /**
     * All three numbers are optional and are read in order: start, end, step.
     */
    public SlicePipe(ArgQueue args) throws PipeException {
        this(
                args.context(),
                args.groupBy(),
                makeLong(args.constantValue(Type.NUMBER).getOptional()),
                makeLong(args.constantValue(Type.NUMBER).getOptional()),
                makeLong(args.constantValue(Type.NUMBER).getOptional())
        );
    }

    public SlicePipe(CompilerContext config, GroupBy group, Long start, Long end, Long step) throws PipeException {
        super(config, new MyEvaluable(config, group, start, end, step));
    }

    /**
     * Double.longValue truncates toward zero: 2.9 gives 2, and -2.9 gives -2. Null stays null so
     * the defaults apply.
     */
    public static Long makeLong(Double value) {
        if (value == null)
            return null;
        return value.longValue();
    }

    private static class Bucket {
        private long count = 0;
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final SeqType type;
        private final long start;
        private final Long end;
        private final long step;
        private final GroupBy group;

        /**
         * start defaults to 0 and step to 1. A null end means no upper bound.
         */
        public MyEvaluable(CompilerContext config, GroupBy group, Long start, Long end, Long step) {
            this.type = new SeqType(config.metadata().type());
            this.group = group;
            this.start = start != null ? start : 0;
            this.end = end;
            this.step = step != null ? step : 1;
        }

        @Override
        public Iterable eval(Scope scope, Iterable object) {
            if (object == null)
                return null;
            // Without grouping, the work is delegated to a lazy SliceIterable; grouped slicing
            // collects eagerly.
            if (group.size() == 0)
                return new SliceIterable(object, start, end, step);

            List<Object> collected = new ArrayList<>();
            GroupBy.State<Bucket> state = group.newState(s -> new Bucket());
            for (Object row : object) {
                Bucket bucket = state.get(scope, row);

                // count is this row's index within its group, taken before the increment. For
                // example, start 1, end 7, step 3 keeps indices 1 and 4.
                long count = bucket.count++;
                boolean include = true;
                // start is checked first, so count - start is never negative when the modulo runs.
                include = include && (start <= count);
                include = include && (end == null || count < end);
                include = include && (count - start) % step == 0;
                if (include) {
                    collected.add(row);
                }
            }
            return collected;
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            group.visit(scope, visitor);
            return visitor;
        }

        @Override
        public SeqType type() {
            return type;
        }

        @Override
        public String toString(boolean parens) {
            return BaseStatelessPipe.toString(parens, "@slice",
                    start + ", " + end + ", " + step + (group.size() > 0 ? " " + group : "")
            );
        }
    }
}
