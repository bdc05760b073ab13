package net.elsaza.pipes.model;

import java.io.Serializable;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.State;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;

/**
 * ".toplevel([group], fields...)": the select list of a query with its optional group. Its rows
 * hold the group keys, then the select fields. Prints as "a, b by g".
 */
@Export(".toplevel")
@Help(omit = true)
public class TopLevelExpression implements Serializable {
    private static final long serialVersionUID = 1L;
    private final GroupBy group;
    private final SelectClause select;
    private final RowType rowType;

    public TopLevelExpression(ArgQueue args) throws PipeException {
        this.group = args.groupBy();
        this.select = new SelectClauseImpl(args);
        this.rowType = new RowType(new RowFields(new ClauseInfo(), group.info(), select.info()));
    }

    public RowType rowType() {
        return rowType;
    }

    /**
     * The row of one event alone: aggregations see a window holding just this event.
     */
    public Row evalSingle(Scope scope, Object event) {
        Row key = group.newState(k -> k.toRow()).get(scope, event);
        if (select.realLevel().isAssignableTo(Level.SCALAR))
            return ArrayRow.concat(key, (Row) select.eval(scope, event));
        State state = select.newState(0);
        state.yield(scope, event);
        return ArrayRow.concat(key, (Row) select.eval(scope, state.flip(), new WindowBoundsImpl(null, 0, 1, 0, 1, 1)));
    }

    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        group.visit(scope, visitor);
        return select.visit(scope, visitor);
    }

    @Override
    public String toString() {
        return select + (group.isEmpty() ? "" : " " + group);
    }
}
