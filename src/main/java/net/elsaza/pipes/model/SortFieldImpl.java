/*
 * Orders objects by the value one expression takes on each of them, ascending or descending.
 * makeComparator evaluates the expression on both sides in the caller's scope and compares the two
 * results with PipesComparator, while visit and validate pass straight through to the expression.
 */
package net.elsaza.pipes.model;

import java.util.Comparator;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SortField;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.PipesComparator;

/**
 * ".sortfield(expr, descending)": prints as "expr" or "expr desc".
 */
@Export(".sortfield")
@Help(omit = true)
@SuppressWarnings({"rawtypes", "unchecked"})
public class SortFieldImpl implements SortField {
    private static final long serialVersionUID = 1L;

    private final Evaluable<? extends Comparable> expr;
    private final boolean descending;

    public SortFieldImpl(ArgQueue args) throws PipeException {
        // Reads the comparable scalar first, then the flag as a constant boolean, so the direction
        // is fixed when the sort field is built and does not vary per event.
        this(args.scalar(Type.COMPARABLE).get(), args.constantValue(Type.BOOLEAN).get());
    }

    public SortFieldImpl(Evaluable<? extends Comparable> expr, boolean descending) {
        this.expr = expr;
        this.descending = descending;
    }

    @Override
    public Comparator<Object> makeComparator(Scope scope) {
        // The expression is evaluated again for every comparison, once on each side, and nothing
        // is cached between calls.
        Comparator<Object> comparator = (a, b) -> PipesComparator.instance().compare(expr.eval(scope, a), expr.eval(scope, b));
        // reversed() swaps the arguments, so if PipesComparator puts 3 before 5, a descending
        // field puts 5 before 3.
        return descending ? comparator.reversed() : comparator;
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        return expr.visit(scope, visitor);
    }

    @Override
    public void validate(ValidationContext context) throws PipeException {
        // Only an Expression is deferred to the context; any other Evaluable gets no check here.
        if (expr instanceof Expression)
            context.defer((Expression) expr);
    }

    @Override
    public String toString() {
        return expr + (descending ? " desc" : "");
    }
}
