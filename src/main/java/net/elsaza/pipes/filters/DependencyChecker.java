/*
 * Each visit method returns a key-to-filter map. Composite filters combine their operands' maps
 * key by key in makeList, so a key produced by one operand draws an entry from every other
 * operand. A term on the checked property with a fully literal value becomes a key whose filter is
 * an empty AndFilter; other terms stay as filters under the null key. When types is set, results
 * under the null key are also copied under each listed type.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyGroup;

// Splits a filter into per-value filters, keyed by the normalized value of the given property
// (null key: filter for any other value).
public class DependencyChecker extends FilterVisitor<Map<String, Filter>> {
    private final PropertyGroup property;
    /**
     * Optional known values; when null, only keys that appear literally in the filter are
     * produced.
     */
    private final Collection<String> types;

    public DependencyChecker(PropertyGroup property) {
        this(property, null);
    }

    public DependencyChecker(PropertyGroup property, Collection<String> types) {
        this.property = property;
        this.types = types;
    }

    public DependencyChecker withTypes(Collection<String> types) {
        return new DependencyChecker(property, types);
    }

    @Override
    public Map<String, Filter> visit(Filter filter) throws PipeException {
        Map<String, Filter> result = new LinkedHashMap<>();
        // Every entry is optimized after it has been combined, and a null-key entry that optimizes
        // to OrFilter.isNone is dropped, leaving other values with no entry.
        for (Map.Entry<String, Filter> entry : super.visit(filter).entrySet()) {
            Filter optimized = FilterOptimizer.optimize(entry.getValue());
            if (entry.getKey() == null && OrFilter.isNone(optimized))
                continue;
            result.put(entry.getKey(), optimized);
        }
        return result;
    }

    @Override
    public Map<String, Filter> visitNot(NotFilter filter) throws PipeException {
        // Negates each per-value entry. Listed types and the null key that the operand never
        // produced get an empty AndFilter, the same filter visitAnd returns for no operands.
        Map<String, Filter> result = new LinkedHashMap<>();
        for (Map.Entry<String, Filter> entry : visit(filter.filter()).entrySet())
            result.put(entry.getKey(), new NotFilter(entry.getValue()));
        if (this.types != null) {
            for (String type : this.types) {
                type = normalize(type);
                if (result.containsKey(type)) continue;
                result.put(type, new AndFilter());
            }
        }
        if (!result.containsKey(null))
            result.put(null, new AndFilter());
        return result;
    }

    @Override
    public Map<String, Filter> visitOr(OrFilter filter) throws PipeException {
        Map<String, Filter> result = new LinkedHashMap<>();
        // With no operands makeList is empty, so the result is an empty map.
        for (Map.Entry<String, List<Filter>> entry : makeList(filter.filters()).entrySet())
            result.put(entry.getKey(), new OrFilter(entry.getValue()));
        return result;
    }

    @Override
    public Map<String, Filter> visitAnd(AndFilter filter) throws PipeException {
        Map<String, Filter> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Filter>> entry : makeList(filter.filters()).entrySet())
            result.put(entry.getKey(), new AndFilter(entry.getValue()));

        // No operands: a single null entry holding an empty AndFilter. Operands that match no key
        // leave the result empty, which never matches.
        if (filter.filters().isEmpty())
            return simpleMap(null, new AndFilter());

        return result;
    }

    /**
     * Example: operands {x: F1, null: G1} and {y: F2} give x: [F1, OrFilter()], null: [G1,
     * OrFilter()], y: [G1, F2]; each list holds one filter per operand, in operand order.
     */
    private Map<String, List<Filter>> makeList(List<Filter> filters) throws PipeException {
        Map<String, List<Filter>> result = new LinkedHashMap<>();
        List<Map<String, Filter>> list = visitList(filters);
        for (Map<String, Filter> map : list) // collect every key seen in any operand
            for (String key : map.keySet())
                if (!result.containsKey(key)) result.put(key, new ArrayList<>());

        for (Map<String, Filter> other : list) { // missing keys fall back to the null key, else to a never-matching filter
            for (String key : result.keySet()) {
                Filter o = other.get(key);
                if (o == null) o = other.get(null);
                if (o == null) o = new OrFilter();
                result.get(key).add(o);
            }
        }
        return result;
    }

    @Override
    public Map<String, Filter> visitAutomaton(TermFilter filter) throws PipeException {
        // Only terms on the checked property decide keys; any other term is kept whole under the
        // null key, and under every type when types is set.
        if (this.property.equals(filter.property())) {
            String value = asSingleString(filter);
            // Non-literal value: with types, keep each type the term's segments accept, each with
            // an empty AndFilter and no null key; without types the term cannot be split and stays
            // under null.
            if (value == null) {
                if (types != null)
                    return segmentMap(filter.segments(), new AndFilter());
                else
                    return simpleMap(null, filter);
            } else {
                // A literal value is settled by its key, so the filter left for that key is an
                // empty AndFilter.
                return simpleMap(value, new AndFilter());
            }
        }
        return simpleMap(null, filter);
    }

    /**
     * Concatenates literal segments; any other kind of segment makes the value non-literal and
     * returns null.
     */
    private static String asSingleString(TermFilter filter) throws PipeException {
        List<Segment> segments = filter.segments();
        StringBuilder builder = new StringBuilder();
        for (Segment segment : segments) {
            if (!(segment instanceof Segment.Literal))
                return null;
            builder.append(((Segment.Literal) segment).value());
        }
        return builder.toString();
    }

    /**
     * Keys are lowercased, so listed types that differ only in case share one entry; a null value
     * puts each type before the null key in the LinkedHashMap.
     */
    private Map<String, Filter> simpleMap(String value, Filter filter) {
        Map<String, Filter> map = new LinkedHashMap<>();
        if (value == null && types != null) {
            for (String type : types)
                map.put(normalize(type), filter);
        }
        map.put(normalize(value), filter);
        return map;
    }

    private String normalize(String value) {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return value != null ? value.toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Called only when types is set; SegmentsTester checks each type against the segments under
     * the property's type.
     */
    private Map<String, Filter> segmentMap(Iterable<Segment> segments, Filter filter) {
        SegmentsTester tester = new SegmentsTester(segments, property.type());
        Map<String, Filter> map = new LinkedHashMap<>();
        for (String type : types) {
            if (tester.accepts(type))
                map.put(normalize(type), filter);
        }
        return map;
    }
}
