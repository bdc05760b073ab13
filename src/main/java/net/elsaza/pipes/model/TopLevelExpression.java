package net.elsaza.pipes.model;

import java.io.Serializable;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.GroupingTree;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.WindowBounds;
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

    /** The state of the select across periods; each flip gives the tree of the period it ends. */
    public State newState() {
        return new GroupingState(0, group, select);
    }

    /** Merges the trees that several states gave for one period. */
    public InsertMerger newMerger() {
        return new GroupingInsertMerger(select, !group.isEmpty());
    }

    /** The rows of a period's tree: a row a group, or one row with no group. */
    public ArrayRowList rows(Tree tree, WindowBounds bounds) {
        return ((GroupingTree) tree).toRowList(null, select, bounds, new ArrayRow());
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
