/*
 * Compiles an unfold expression that must return a two-field row: field 0 is the element produced
 * and field 1 is the next state. The constructor searches for a state type under which the
 * returned state is assignable to the type the expression was compiled with. The result type is a
 * sequence of field 0's type. eval hands the compiled expression and an initial state to
 * UnfoldIterable.
 */
package net.elsaza.pipes.functions;

import java.util.LinkedHashSet;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertySink;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.TypedCacheable;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.types.ResolverState;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;
import net.elsaza.pipes.util.UnfoldIterable;

public class UnfoldSpec implements TypedCacheable, PropertySink {
    private static final long serialVersionUID = 1L;
    private final Scalar<Row> expr;
    private final Type type;
    private final Type stateType;

    public UnfoldSpec(ArgQueue queue, ResolverState state) throws PipeException {
        // Starting state type, taken from the resolver state under "unfold".
        Type stateType = state.get("unfold");

        // Every attempt compiles from a copy of the queue; the original queue is advanced only by
        // the get after the loop.
        Scalar<Row> expression = compileExpression(queue.copyFromHere(), stateType);
        RowFields rowFields = decideRowFields(expression);
        // Records each state type tried, in order and without duplicates, for the error message.
        LinkedHashSet<Type> set = new LinkedHashSet<Type>();
        set.add(stateType);
        try {
            int tries = 0;
            // widen the state type until the returned state fits, falling back to OBJECT
            while (!rowFields.type(1).isAssignableTo(stateType)) {
                // Tries one to three use Type.min of the current type and the returned type; the
                // fourth attempt switches to OBJECT.
                stateType = ++tries < 4 ? Type.min(stateType, rowFields.type(1)) : Type.OBJECT;
                set.add(stateType);
                expression = compileExpression(queue.copyFromHere(), stateType);
                rowFields = decideRowFields(expression);
            }
            queue.get(AstNode.class);
        } catch (PipeException cause) {
            // Any compile or shape failure during the search is reported along with every state
            // type tried so far.
            throw new PipeException("Could not find suitable state type. Tried: %s, last cause:\n%s", Iterables.join(", ", set), cause.getMessage());
        }
        this.expr = expression;
        // The element type is the type of field 0.
        this.type = new SeqType(rowFields.type(0));
        this.stateType = stateType;
    }

    private Scalar<Row> compileExpression(ArgQueue queue, Type stateType) throws PipeException {
        // Compiles in a child source whose metadata carries the candidate state type and the safe
        // flag, and requires a ROW-typed scalar.
        CompilerContext childContext = queue.context().newChildSource(queue.metadata().withType(stateType).withSafe(true));
        return queue.withContext(childContext).scalar(Type.ROW).get();
    }

    private RowFields decideRowFields(Scalar<Row> expression) throws PipeException {
        RowType rowType = Type.extract(expression.type(), RowType.class);
        RowFields rowFields = rowType != null ? rowType.fields() : null;
        // A type that is not a row, a row without declared fields and one whose field count is
        // not two are rejected.
        if (rowFields == null || rowFields.size() != 2)
            throw new PipeException("Invalid return type: %s. It must be a row with two fields.", expression.type());
        return rowFields;
    }

    public Iterable eval(Scope scope, Object initialState) {
        return new UnfoldIterable(scope, initialState, expr);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return PropertyVisitor.visitChildScope(parent, visitor, expr);
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        return expr.toString();
    }

    public Type stateType() {
        return stateType;
    }
}
