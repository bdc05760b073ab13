/*
 * Builds row values from a select clause, optionally grouped, and is exported as `.row`. Without
 * grouping, state, merging and evaluation go to the select clause and produce a single row. With
 * grouping it uses GroupingState and the grouping mergers, and tree evaluation yields a list with
 * one row per group. The type, level, weight, printing and explode follow the same split.
 */
package net.elsaza.pipes.model;

import java.util.Collections;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Explodable;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.GroupBy;
import net.elsaza.pipes.GroupingTree;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.modules.FallbackToConstant;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

@Export(".row")
@Help(omit=true)
public class MakeRowFunction implements Scalar, Explodable {
    private static final long serialVersionUID = 1L;

    private final GroupBy group;
    private final SelectClause select;
    private final Type type;
    private final Level level;
    private final boolean hasGroup;


    public MakeRowFunction(ArgQueue args) throws PipeException {
        // With no GroupBy argument the fallback GroupBy.NONE is used, and hasGroup is then set
        // from its size.
        this.group = args.getSafe(GroupBy.class, new FallbackToConstant(GroupBy.NONE));
        // The select clause is built from the arguments that remain after the group.
        this.select = new SelectClauseImpl(args);
        this.type = makeType(group, select);
        this.hasGroup = group.size() > 0;
        this.level = Level.min(select.realLevel(), hasGroup ? Level.AGGREGATION : Level.CONSTANT);
    }

    private Type makeType(GroupBy group, SelectClause select) {
        // The grouped type is a sequence of rows whose fields are the group's fields followed by
        // the selected items; the ungrouped type is one row with an empty group part.
        if(group.size() > 0)
            return new SeqType(new RowType(new RowFields(new ClauseInfo(), group.info(), select.info())));
        else
            return new RowType(new RowFields(new ClauseInfo(), new ClauseInfo(), select.info()));
    }

    @Override
    public State newState(int flips) {
        if (hasGroup)
            return new GroupingState(flips, group, select);
        return select.newState(flips);
    }

    @Override
    public FullMerger newMerger() {
        if (hasGroup)
            return new GroupingMerger(select, true);
        return select.newMerger();
    }

    @Override
    public InsertMerger newInsertMerger() {
        if (hasGroup)
            return new GroupingInsertMerger(select, true);
        return select.newInsertMerger();
    }

    @Override
    public Object eval(Scope parent, Tree tree, WindowBounds bounds) {
        if (hasGroup) {
            GroupingTree myTree = (GroupingTree) tree;
            // An empty ArrayRow prefix means each output row holds the group key fields and then
            // the selected values.
            return myTree.toRowList(parent, select, bounds, new ArrayRow());
        } else {
            return select.eval(parent, tree, bounds);
        }
    }

    @Override
    public Row eval(Scope parent, Object obj) {
        // Per-object evaluation does not look at grouping and returns the select clause's row.
        return (Row) select.eval(parent, obj);
    }

    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        group.visit(parent, visitor);
        return select.visit(parent, visitor);
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public long ttl() {
        return select.ttl();
    }

    @Override
    public long weight() {
        // Example: two group expressions and a select weight of 10 give (64 + 10) * 64 = 4736;
        // with no grouping and weight 10 the result is 10.
        return (group.size() * 32 + select.weight()) * (!group.isEmpty() ? 64 : 1);
    }

    public void validate(ValidationContext context) throws PipeException {
        context.defer((Expression) select);
        // Select validation is deferred, while the group is validated at once.
        group.validate(context);
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        // Without grouping, a single item gets a trailing comma, as in (x,). With grouping the
        // group follows the select, with a space between them when the select is not empty.
        String suffix = !hasGroup ? (select.size() == 1 ? "," : "") : (select.size() > 0 ? " " : "") + group;
        return "(" + select.toString() + suffix + ")";
    }

    @Override
    public Iterable<?> explode() throws PipeException {
        // An ungrouped row explodes into the select clause's items; a grouped row stays whole.
        if (group.isEmpty())
            return select.explode();
        return Collections.singletonList(this);
    }
}
