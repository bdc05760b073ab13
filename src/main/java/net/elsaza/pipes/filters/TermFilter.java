/*
 * Holds a property group and an ordered list of segments, both fixed at construction, and treats
 * two filters as equal when both parts are equal. toString rebuilds the filter's text. It writes
 * the property's names joined by "->", then a colon, then either one word of all the literal text
 * or each segment's own printed form.
 */
package net.elsaza.pipes.filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elsaza.pipes.PropertyGroup;

/**
 * Matches when a value of the property, read whole, matches the segments in order. Prints as
 * prop:word, or prop:"text" when the segments are all literal.
 */
public class TermFilter implements Filter {
    private static final long serialVersionUID = 1L;
    private final PropertyGroup property;
    private final List<Segment> segments;

    public TermFilter(PropertyGroup property, List<Segment> segments) {
        this.property = property;
        // The list is copied before it is wrapped, so a later change to the caller's list cannot
        // alter this filter or its hash.
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
    }

    public PropertyGroup property() {
        return property;
    }

    public List<Segment> segments() {
        return segments;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TermFilter && property.equals(((TermFilter) o).property)
                && segments.equals(((TermFilter) o).segments);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal filters get equal hashes.
        return 31 * property.hashCode() + segments.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The builder is empty before the first name, so "->" goes only between names: names a and
        // b print as a->b.
        for (String name : property.propertyNames())
            builder.append(builder.length() > 0 ? "->" : "").append(Segment.escape(name));
        builder.append(':');
        StringBuilder text = new StringBuilder();
        // Stays true for an empty segment list, which then prints through Segment.word as a
        // literal with no text.
        boolean literal = true;
        for (Segment segment : segments)
            if (segment instanceof Segment.Literal)
                text.append(Segment.text(((Segment.Literal) segment).value()));
            else
                literal = false;
        // When every segment is literal, the joined text prints as one word; otherwise the
        // collected text is dropped and the loop below prints each segment as it is.
        if (literal) return builder.append(Segment.word(text.toString())).toString();
        for (Segment segment : segments)
            builder.append(segment);
        return builder.toString();
    }
}
