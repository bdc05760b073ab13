/*
 * Wraps a RegexSpec to give the all-matches form of a regex call. Matching, property visiting and
 * printing are all delegated to the inner spec, and only the reported type changes, to a sequence
 * of the inner spec's type. It can be built either from the argument queue or from an already
 * compiled pattern string.
 */
package net.elsaza.pipes.functions;

import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertySink;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

public class RegexAllSpec implements TypedCacheable<Iterable>, PropertySink {

    private static final long serialVersionUID = 1L;

    private final RegexSpec spec;

    public RegexAllSpec(ArgQueue queue) throws PipeException {
        this.spec = new RegexSpec(queue);
    }

    public RegexAllSpec(String compiled) throws PipeException {
        this.spec = new RegexSpec(compiled);
    }

    public List<Row> regexall(String expr) {
        return spec.regexall(expr);
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return spec.visit(scope, visitor);
    }

    @Override
    public Type<Iterable> type() {
        // A new SeqType is created on each call, wrapping whatever type the inner spec reports.
        return new SeqType(spec.type());
    }

    @Override
    public String toString() {
        return spec.toString();
    }

}
