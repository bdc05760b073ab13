/*
 * Registers the pipe language's filter functions and turns their arguments into filter trees. The
 * segment functions (literal, fuzzy, range, star, question) return lists of Segment alternatives
 * for one term position. .f.term combines one such list per position into TermFilters, one for
 * each combination of alternatives and each property group, while .f.and, .f.or and .f.not wrap
 * filters. .f.term reads the FilterContext from queue.context(), and .f.top and .f.ctx set that
 * context before evaluating their argument, so a plain term fails unless one of them encloses it.
 * .f.top also passes the finished tree through FilterOptimizer.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FilterContext;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.IsFilter;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyGroup;
import net.elsaza.pipes.ast.AstNode;
import com.google.common.collect.Sets;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.ConstantHelper;
import net.elsaza.pipes.util.Iterables;

public class FilterModule implements Module {
    private static final long serialVersionUID = 1L;

    @Override
    public Iterable<Function> functions() {
        // Creates a new instance of each of the twelve nested function classes on every call.
        return Arrays.<Function>asList(new Literal(),
                new Star(), new Question(), new Range(), new Fuzzy(),
                new And(), new Or(), new Not(),
                new Term(), new Property(), new Context(), new Top()
        );
    }

    @Override
    public String toString() {
        return "filter functions";
    }

    /**
     * Shared defaults: the description is just the function's name, and no help data is given
     * (null).
     */
    private static abstract class Base implements Function {
        private static final long serialVersionUID = 1L;

        @Override
        public String description() {
            return name();
        }

        @Override
        public HelpData help() {
            return null;
        }
    }

    private static class And extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            return new AndFilter(queue.array(Filter.class));
        }

        @Override
        public String name() {
            return ".f.and";
        }
    }

    private static class Or extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            return new OrFilter(queue.array(Filter.class));
        }

        @Override
        public String name() {
            return ".f.or";
        }
    }

    private static class Not extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            // Reads one Filter argument and wraps it.
            return new NotFilter(queue.get(Filter.class));
        }

        @Override
        public String name() {
            return ".f.not";
        }
    }

    @SuppressWarnings("unchecked")
    private static class Literal extends Base {
        private static final long serialVersionUID = 1L;

        /**
         * Returns either a ready filter or a List of Segment alternatives for one term position. A
         * Filter passes through and an IsFilter yields its filter(). Anything else must be a
         * constant expression, and its value becomes one Literal per element if it is Iterable, a
         * single Literal if it is non-null, or a Star if it is null. Example: a constant list [a,
         * b] gives [Literal(a), Literal(b)].
         */
        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            Object obj = queue.get();
            if (obj instanceof Filter) return obj;
            if (obj instanceof IsFilter)
                return ((IsFilter) obj).filter();
            // The check comes before the cast below, so a non-constant argument fails with this
            // message instead of being evaluated.
            PipeException.check(ConstantHelper.isConstant(obj), "Expression '%s' must be constant to be used in a filter", obj);
            obj = ConstantHelper.evaluate((Expression) obj);
            List<Segment> answer = new ArrayList<>();
            if (obj instanceof Iterable) {
                for (Object o : (Iterable<Object>) obj) {
                    answer.add(new Segment.Literal(o));
                }
            } else if (obj != null) {
                answer.add(new Segment.Literal(obj));
            } else {
                answer.add(new Segment.Star());
            }
            return answer;
        }

        @Override
        public String name() {
            return ".f.literal";
        }
    }

    @SuppressWarnings("unchecked")
    private static class Fuzzy extends Base {
        private static final long serialVersionUID = 1L;

        /**
         * Reads an optional constant value, then a required constant number for the edit limit,
         * and expands the value the way .f.literal does. intValue truncates the number, so 1.9
         * allows 1 edit. A null value gives a Star.
         */
        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            Object obj = queue.constantValue(Type.OBJECT).getOptional();
            Number number = queue.constantValue(Type.NUMBER).get();

            List<Segment> answer = new ArrayList<>();
            if (obj instanceof Iterable) {
                for (Object o : (Iterable<Object>) obj) {
                    answer.add(new Segment.Fuzzy(o, number.intValue()));
                }
            } else if (obj != null) {
                answer.add(new Segment.Fuzzy(obj, number.intValue()));
            } else {
                answer.add(new Segment.Star());
            }
            return answer;
        }

        @Override
        public String name() {
            return ".f.fuzzy";
        }
    }

    @SuppressWarnings("unchecked")
    private static class Range extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            Object lower = queue.constantValue(Type.OBJECT).getOptional();
            Object upper = queue.constantValue(Type.OBJECT).getOptional();
            boolean includeLower = queue.constantValue(Type.BOOLEAN).get();
            boolean includeUpper = queue.constantValue(Type.BOOLEAN).get();

            // Bounds that are not iterable, null included, become one-element collections so the
            // loops can pair every lower bound with every upper bound. Example: lower [1, 5] with
            // upper 9 gives Range(1, 9) and Range(5, 9), both using the same flags.
            Iterable lowerIt = lower instanceof Iterable ? (Iterable) lower : Collections.singleton(lower);
            Iterable upperIt = upper instanceof Iterable ? (Iterable) upper : Collections.singleton(upper);
            List<Segment> answer = new ArrayList<>();
            for (Object lo : lowerIt)
                for (Object up : upperIt)
                    answer.add(new Segment.Range(lo, up, includeLower, includeUpper));
            return answer;
        }

        @Override
        public String name() {
            return ".f.range";
        }
    }

    private static class Star extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            return Collections.singletonList(new Segment.Star());
        }

        @Override
        public String name() {
            return ".f.star";
        }
    }

    private static class Question extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            return Collections.singletonList(new Segment.Question());
        }

        @Override
        public String name() {
            return ".f.question";
        }
    }

    private static class Term extends Base {
        private static final long serialVersionUID = 1L;

        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            Object[] segments = queue.array(Object.class);
            // A single argument that is already a Filter is returned unchanged and needs no filter
            // context.
            if (segments.length == 1 && (segments[0] instanceof Filter)) {
                return segments[0];
            }

            FilterContext context = getContext(queue);
            List<Set<? extends Segment>> newSegments = expandSegments(segments);
            // A top-level term made only of star segments becomes an empty AndFilter, which is
            // returned before the property check below.
            if (isStarOnly(context, newSegments)) return new AndFilter();

            PipeException.check(!Iterables.isEmpty(context.properties()), "There are no default fields defined, cannot add query: %s",
                    Iterables.join("+", queue.copy().array(AstNode.class)));

            List<Filter> list = new ArrayList<>();
            // Example: positions {a, b} and {*} with two property groups give 2 combinations times
            // 2 groups, so 4 filters joined in an OrFilter. A single result is returned bare,
            // without the OrFilter.
            backtrack(context, newSegments, 0, new ArrayDeque<Segment>(), list);
            if (list.size() == 1) return list.get(0);
            return new OrFilter(list);
        }

        private List<Set<? extends Segment>> expandSegments(Object[] segments) throws PipeException {
            List<Set<? extends Segment>> newSegments = new ArrayList<>();
            for (Object segment : segments) {
                newSegments.add(makeSegments(segment));
            }
            return newSegments;
        }

        /**
         * Depth-first walk over the position sets. temp holds the segments chosen for the
         * positions before index, and each segment is removed again after its subtree so the next
         * alternative starts from the same prefix. The number of filters is the product of the set
         * sizes times the number of property groups, so an empty set at any position yields none.
         */
        private void backtrack(FilterContext context, List<Set<? extends Segment>> segments, int index, Deque<Segment> temp, List<Filter> filters) throws PipeException {
            if (index >= segments.size()) {
                // The list is copied because temp keeps changing as the walk continues, while
                // every TermFilter made here keeps this list.
                ArrayList<Segment> copy = new ArrayList<>(temp);
                for (PropertyGroup property : context.properties()) {
                    filters.add(new TermFilter(property, copy));
                }
                return;
            }

            for (Segment segment : segments.get(index)) {
                temp.addLast(segment);
                backtrack(context, segments, index + 1, temp, filters);
                temp.removeLast();
            }
        }

        /**
         * True only in a top-level context, and only when each position has exactly one
         * alternative that Segment.Star.isStarOnly accepts. A term with no positions also returns
         * true there.
         */
        private boolean isStarOnly(FilterContext context, List<Set<? extends Segment>> segments) throws PipeException {
            if (!context.top()) return false;
            for (Set<? extends Segment> single : segments) {
                if (single.size() == 1 && Segment.Star.isStarOnly(Iterables.getFirst(single, null)))
                    continue;
                return false;
            }
            return true;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Set<? extends Segment> makeSegments(Object segment) throws PipeException {
            if (segment instanceof Segment) return Collections.singleton((Segment) segment);
            return Sets.newLinkedHashSet((Iterable) segment);
        }

        /**
         * Fails when the evaluation context has no FilterContext; in this file, .f.top and .f.ctx
         * are the functions that set one.
         */
        private FilterContext getContext(ArgQueue queue) throws PipeException {
            FilterContext context = queue.context().filterContext();
            PipeException.check(context != null, "Must be inside filter to call '%s'", name());
            return context;
        }

        @Override
        public String name() {
            return ".f.term";
        }
    }

    private static class Property extends Base {
        private static final long serialVersionUID = 1L;

        /**
         * Reads constant arguments while any remain. Strings are collected as property names, and
         * the first value that is not a string is taken as the Type and ends the loop, so later
         * arguments are not read here. A null value also ends the loop, with a null type.
         */
        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            List<String> props = new ArrayList<>();
            Type type = null;
            while (queue.hasNext()) {
                Object prop = queue.constantValue(Type.OBJECT).getOptional();
                if (prop instanceof String)
                    props.add((String) prop);
                else {
                    type = (Type) prop;
                    break;
                }
            }

            return new PropertyGroup(queue.context(), type, props);
        }

        @Override
        public String name() {
            return ".f.prop";
        }
    }

    private static class Context extends Base {
        private static final long serialVersionUID = 1L;

        /**
         * Reads a PropertyGroup, then evaluates the next argument in a non-top FilterContext
         * limited to that one group. Terms inside therefore apply only to that group, and a
         * star-only term there is not collapsed to an empty AndFilter.
         */
        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            PropertyGroup prop = queue.get(PropertyGroup.class);
            return queue.withContext(queue.context()
                            .insideFilter(new FilterContext(false, Collections.singletonList(prop)))
            ).get();
        }

        @Override
        public String name() {
            return ".f.ctx";
        }
    }

    private static class Top extends Base {
        private static final long serialVersionUID = 1L;

        /**
         * An enclosing filter context is kept, so a nested .f.top inherits it. Only the outermost
         * call builds a top context from the default properties before evaluating its argument as
         * a Filter.
         */
        @Override
        public Object declare(ArgQueue queue) throws PipeException {
            FilterContext filterContext = queue.context().filterContext();
            if (filterContext == null) {
                filterContext = new FilterContext(true, queue.context().defaultProperties());
            }

            return FilterOptimizer.optimize(queue.withContext(queue.context()
                            .insideFilter(filterContext))
                            .get(Filter.class));
        }

        @Override
        public String name() {
            return ".f.top";
        }
    }
}
