/*
 * Combines named fields into one row, either as a plain scalar or as an aggregation. Row size is
 * the sum of the field sizes. The row type and info come from every field's info in order. eval
 * writes field after field into an UnsafeRow, each starting at the index the previous field
 * returned. For aggregation, newState makes one state per field; yield feeds every object to all
 * of them, and flip gathers their trees by field index into a SelectTree. eval over a tree pairs
 * field j with tree j. The mergers push, pop, clear and get per field in parallel arrays of the
 * same index. SelectTree is a grouping tree with a single group under an empty key.
 */
package net.elsaza.pipes.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.FullMerger;
import net.elsaza.pipes.GroupingTree;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.InsertMerger;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.SelectInsertMerger;
import net.elsaza.pipes.SelectMerger;
import net.elsaza.pipes.SelectState;
import net.elsaza.pipes.State;
import net.elsaza.pipes.Tree;
import net.elsaza.pipes.UnsafeRow;
import net.elsaza.pipes.ValidationContext;
import net.elsaza.pipes.WindowBounds;
import net.elsaza.pipes.modules.FallbackToNamed;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Iterables;

/**
 * ".select(f1, f2, ...)": the fields, evaluated together into one row, as a scalar or as an
 * aggregation. Prints as "f1, f2".
 */
@Export(".select")
@Help(omit = true)
@SuppressWarnings("rawtypes")
public class SelectClauseImpl implements SelectClause, Scalar {
    private static final long serialVersionUID = 1L;
    /**
     * Shared empty row used as the key of the single ungrouped group.
     */
    private static final Row EMPTY_KEY = new ArrayRow();

    private final NamedExpression[] fields;
    private final Type type;
    private final Level level;
    private final int size;

    /** Reads every remaining argument as a field. */
    public SelectClauseImpl(ArgQueue args) throws PipeException {
        this(args.expression(Type.OBJECT).arraySafe(NamedExpression.class, new FallbackToNamed()));
    }

    /**
     * The array is stored as given, and fields must be set before info() runs below, since info
     * reads it.
     */
    public SelectClauseImpl(NamedExpression... fields) {
        this.fields = fields;
        this.level = Level.min(fields);
        int size = 0;
        // An expanded field counts one slot per row field. Fields a and .expand(r), where r has 3
        // fields, give size 4.
        for (NamedExpression field : fields)
            size += field.size();
        this.size = size;
        // Built from info(), so the row type lists exactly the slots that size counts.
        this.type = new RowType(new RowFields(info()));
    }

    @Override
    public ClauseInfo info() {
        List<FieldInfo> list = new ArrayList<>();
        for (NamedExpression field : fields)
            list.addAll(field.info());
        return new ClauseInfo(list);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Level realLevel() {
        return level;
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public long ttl() {
        // Starts at 1, so the result is at least 1 even with no fields; otherwise it is the
        // largest field ttl.
        long ttl = 1;
        for (NamedExpression field : fields)
            ttl = Math.max(ttl, field.ttl());
        return ttl;
    }

    @Override
    public long weight() {
        // Weight is the sum over fields; no fields gives 0.
        long weight = 0;
        for (NamedExpression field : fields)
            weight += field.weight();
        return weight;
    }

    @Override
    public Row eval(Scope scope, Object obj) {
        UnsafeRow row = new UnsafeRow(size);
        int i = 0;
        // Each field writes from i and returns the next index. In the size-4 example, a fills slot
        // 0 and r fills slots 1 to 3.
        for (NamedExpression field : fields)
            i = field.evalUnsafe(scope, obj, row, i);
        return row.toRow();
    }

    @Override
    public Row eval(Scope scope, Tree tree, WindowBounds bounds) {
        // The tree must be a SelectTree built by this clause, whose trees line up with fields by
        // index.
        Tree[] trees = ((SelectTree) tree).trees;
        UnsafeRow row = new UnsafeRow(size);
        int i = 0;
        for (int j = 0; j < fields.length; j++)
            i = fields[j].evalUnsafe(scope, trees[j], bounds, row, i);
        return row.toRow();
    }

    @Override
    public SelectState newState(int flips) {
        State[] states = new State[fields.length];
        // One state per field, all with the same flips.
        for (int i = 0; i < fields.length; i++)
            states[i] = fields[i].newState(flips);
        return new SelectState() {
            @Override
            public void yield(Scope scope, Object obj) {
                // Every field's state sees every object, in field order.
                for (State state : states)
                    state.yield(scope, obj);
            }

            @Override
            public Tree flip() {
                // Each state is flipped in field order, so trees[i] belongs to fields[i].
                Tree[] trees = new Tree[states.length];
                for (int i = 0; i < states.length; i++)
                    trees[i] = states[i].flip();
                return new SelectTree(trees);
            }
        };
    }

    @Override
    public SelectMerger newMerger() {
        return new MyMerger();
    }

    @Override
    public SelectInsertMerger newInsertMerger() {
        return new MyInsertMerger();
    }

    @Override
    public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
        // Each field registers its properties on the same visitor; the result is a new scope from
        // that visitor.
        for (NamedExpression field : fields)
            field.visit(scope, visitor);
        return visitor.newScope();
    }

    @Override
    public Iterable<?> explode() {
        return Arrays.asList(fields);
    }

    public void validate(ValidationContext context) throws PipeException {
        // Field validation is left to the context to do later.
        context.defer(fields);
    }

    @Override
    public String toString() {
        return Iterables.join(", ", fields);
    }

    /**
     * The trees of the fields, by field index. Ungrouped, it is its own only group.
     */
    private static class SelectTree implements GroupingTree {
        private static final long serialVersionUID = 1L;
        private final Tree[] trees;

        private SelectTree(Tree[] trees) {
            this.trees = trees;
        }

        @Override
        public Iterable<Map.Entry<Row, GroupingTree>> entries() {
            // A single entry keyed by the empty row that points at this tree itself.
            return Collections.<Row, GroupingTree>singletonMap(EMPTY_KEY, this).entrySet();
        }

        @Override
        public ArrayRowList toRowList(Scope parent, SelectClause select, WindowBounds bounds, ArrayRow first) {
            // Evaluates the select over this tree and returns a one-row list of first, the empty
            // key and the values joined.
            Row row = (Row) select.eval(parent, this, bounds);
            return new ArrayRowList(new Row[]{ArrayRow.concat(first, EMPTY_KEY, row)});
        }
    }

    private class MyMerger extends FullMerger.Base<SelectTree> implements SelectMerger {
        /**
         * One merger per field, indexed like fields and the SelectTree's trees.
         */
        private final FullMerger[] mergers = new FullMerger[fields.length];

        private MyMerger() {
            for (int i = 0; i < fields.length; i++)
                mergers[i] = fields[i].newMerger();
        }

        @Override
        public void pushQ(SelectTree tree) {
            // Pushes tree i into merger i, so the arrays must have the same length.
            InsertMerger.pushMany(mergers, tree.trees);
        }

        @Override
        public void pop() {
            FullMerger.popMany(mergers);
        }

        @Override
        public void clear() {
            InsertMerger.clearMany(mergers);
        }

        @Override
        public SelectTree get() {
            // Builds a fresh SelectTree from each merger's current tree, in field order.
            return new SelectTree(InsertMerger.getMany(mergers));
        }
    }

    private class MyInsertMerger extends InsertMerger.Base<SelectTree> implements SelectInsertMerger {
        /**
         * One insert merger per field, indexed like fields.
         */
        private final InsertMerger[] mergers = new InsertMerger[fields.length];

        private MyInsertMerger() {
            for (int i = 0; i < fields.length; i++)
                mergers[i] = fields[i].newInsertMerger();
        }

        @Override
        public void pushQ(SelectTree tree) {
            // Same pairing as the full merger: tree i goes to insert merger i.
            InsertMerger.pushMany(mergers, tree.trees);
        }

        @Override
        public void clear() {
            InsertMerger.clearMany(mergers);
        }

        @Override
        public SelectTree get() {
            return new SelectTree(InsertMerger.getMany(mergers));
        }
    }
}
