/*
 * Joins the row lists of several pipes on a shared list of key fields and emits the combined rows.
 * The constructor first builds merged metadata, in which the key fields appear once and other
 * clashing names are renamed. It then compiles one key expression per pipe and maps every inner
 * column to its place in the output row. On each flush the rows of every input are grouped by key
 * value and every combination of matching rows is built. Each combination is copied column by
 * column into a fresh output row, and the left and right flags decide when a side with no match
 * may be left empty.
 */
package net.elsaza.pipes.stateful.fork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.ArrayRowList;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.Pipe;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.RowList;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import net.elsaza.pipes.Sink;
import net.elsaza.pipes.ast.PropertyNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import net.elsaza.pipes.model.NamedExpressionImpl;
import net.elsaza.pipes.model.SelectClauseImpl;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.CompositeInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.types.WindowInfo;
import net.elsaza.pipes.util.Preconditions;

public class JoinOutput extends CombiningOutput {
    private static final long serialVersionUID = 1L;
    private static final ArrayRowList EMPTY = new ArrayRowList(new Row[0]);
    private final Pipe[] pipes;
    /**
     * One compiled key expression per pipe; all of them must report the same clause info, so key
     * rows from different inputs have the same shape and can be compared.
     */
    private final SelectClause[] joinOn;
    private final RowFields[] innerFields;
    /**
     * positions[i][c] is the output column for column c of a row from pipe i; the join fields of
     * every pipe share a single column.
     */
    private final int[][] positions;
    /**
     * Width of each output row: the number of distinct output columns handed out by fillPositions.
     */
    private final int size;
    /**
     * left lets any input except the first be missing from a match; right lets any input except
     * the last be missing.
     */
    private final boolean left;
    private final boolean right;
    private final RowFields fields;

    public JoinOutput(CompilerContext src, boolean left, boolean right, String[] joinOnFields, Pipe... pipes) throws PipeException {
        // The merged metadata must exist before super runs, so a static helper builds it from the
        // source metadata and the pipes.
        super(decideMetadata(src.metadata(), pipes, joinOnFields));
        this.pipes = pipes;
        this.left = left;
        this.right = right;
        this.joinOn = new SelectClause[pipes.length];
        this.innerFields = new RowFields[pipes.length];
        for (int i = 0; i < pipes.length; i++) {
            Metadata metadata = pipes[i].metadata();
            innerFields[i] = metadata.getRowFields();
            joinOn[i] = makeSelect(src, joinOnFields, metadata);
            // Every pipe is checked against pipe 0, so all key rows have the same shape; pipe 0
            // always passes its own check.
            if (!joinOn[i].info().equals(joinOn[0].info()))
                throw new PipeException("Incompatible join field lists: (%s) != (%s)", joinOn[i].info(), joinOn[0].info());
        }
        positions = new int[pipes.length][];
        // Runs only after innerFields is filled in the loop above, because fillPositions reads it.
        size = fillPositions(pipes, joinOnFields);
        fields = metadata().getRowFields();
    }

    /**
     * Checks that every pipe has row fields and an output compatible with the first pipe's. It
     * then lays out the output fields as all pipes' group fields in pipe order, followed by all
     * their select fields. The timestamp clause and the output are taken from the first pipe,
     * weights are summed, and safe is true if any pipe is safe.
     */
    private static Metadata decideMetadata(Metadata old, Pipe[] pipes, String[] joinOn) throws PipeException {
        Metadata firstMeta = pipes[0].metadata();
        for (Pipe pipe : pipes) {
            Metadata meta = pipe.metadata();
            if (!meta.hasRowFields())
                throw new PipeException("Raw-typed pipes aren't allowed: '%s'", pipe);
            if (!firstMeta.isOutputCompatibleWith(meta))
                throw new PipeException("When joining pipes, output must match: '%s' not compatible with '%s'", firstMeta.output(), meta.output());
        }
        Set<String> already = Sets.newHashSet();
        Set<String> joinOnSet = Sets.newHashSet(joinOn);

        List<FieldInfo> groups = new ArrayList<>();
        List<FieldInfo> selects = new ArrayList<>();
        List<WindowInfo> windows = new ArrayList<>();
        long weight = 0;
        boolean safe = false;

        for (Pipe pipe : pipes) {
            Metadata thisMeta = pipe.metadata();
            RowFields fields = thisMeta.getRowFields();
            // Example, joining on k: pipe A (group k, select x) adds k and x. Pipe B (group k,
            // select x) drops its k, because it is a join field that was already seen, and renames
            // x to x_2. The result is groups [k] and selects [x, x_2].
            List<FieldInfo> localGroups = prepareNames(already, joinOnSet, fields.group());
            List<FieldInfo> localSelect = prepareNames(already, joinOnSet, fields.select());
            addAlreadySet(already, localGroups);
            addAlreadySet(already, localSelect);
            Iterables.addAll(groups, localGroups);
            Iterables.addAll(selects, localSelect);
            windows.add(thisMeta.window());
            weight += thisMeta.weight();
            safe |= thisMeta.safe();
        }

        return old.withType(new RowType(new RowFields(
                firstMeta.getRowFields().timestamp(),
                new ClauseInfo(groups),
                new ClauseInfo(selects))))
                .withSafe(safe)
                .withWeight(weight)
                .withWindow(new CompositeInfo(windows))
                .withOutput(firstMeta.output());
    }

    private static void addAlreadySet(Set<String> already, List<FieldInfo> groups) {
        for (FieldInfo info : groups) {
            already.add(info.name());
        }
    }

    // Join fields appear once; other clashing names get a numeric suffix.
    private static List<FieldInfo> prepareNames(Set<String> already, Set<String> joinOn, ClauseInfo metaClause) {
        List<FieldInfo> localGroups = new ArrayList<>();
        for (FieldInfo info : metaClause) {
            if (!already.contains(info.name())) {
                localGroups.add(info);
            } else if (!joinOn.contains(info.name())) {
                // Tries name_2, name_3 and so on, up to name_9999, and keeps the first suffix that
                // is not yet in already.
                for (int i = 2; i < 10000; i++) {
                    String proposed = info.name() + "_" + i;
                    if (!already.contains(proposed)) {
                        localGroups.add(new FieldInfo(proposed, info.type()));
                        break;
                    }
                }
            }
        }
        return localGroups;
    }

    // Maps each inner row column to its column in the combined output row.
    private int fillPositions(Pipe[] pipes, String[] joinOnFields) {
        Map<String, Integer> joinPositions = new HashMap<>();
        Set<String> joinOnSet = Sets.newHashSet(joinOnFields);

        for (int i = 0; i < pipes.length; i++) {
            // Every pipe's timestamp clause must equal pipe 0's, because all of them are written
            // to the same leading output columns.
            Preconditions.checkArgument(innerFields[0].timestamp().equals(innerFields[i].timestamp()), "BUG: timestamp clauses must match");
            positions[i] = new int[innerFields[i].size()];
        }

        // Timestamp column j maps to output column j for every pipe, so a later non-null row
        // overwrites the timestamp written by an earlier one.
        for (int i = 0; i < pipes.length; i++)
            for (int j = 0; j < innerFields[i].timestamp().size(); j++)
                positions[i][j] = j;
        int current = innerFields[0].timestamp().size();
        // The group clauses of all pipes are placed before any select clause, in the same order
        // that decideMetadata lists them, so the positions line up with the output field names.
        for (int i = 0; i < pipes.length; i++)
            current = fillClauseInfo(innerFields[i].group(), joinPositions, joinOnSet, i, current, innerFields[i].timestamp().size());
        // The offset skips the timestamp and group columns, since select values follow them inside
        // each inner row.
        for (int i = 0; i < pipes.length; i++)
            current = fillClauseInfo(innerFields[i].select(), joinPositions, joinOnSet, i, current, innerFields[i].timestamp().size() + innerFields[i].group().size());
        // Worked example with one timestamp column, A(group k, select x) and B(group k, select x)
        // joined on k: A maps to [0, 1, 2], B maps to [0, 1, 3], and size is 4.
        return current;
    }

    /**
     * Fills the positions for one clause of pipe i, starting at inner column offset, and returns
     * the next free output column. A join field takes a new column the first time its name is seen
     * and reuses it afterwards, since joinPositions is shared across pipes and across both clause
     * passes.
     */
    private int fillClauseInfo(ClauseInfo clause, Map<String, Integer> joinPositions, Set<String> joinOnSet, int i, int current, int offset) {
        int j = offset;
        for (FieldInfo info : clause) {
            String name = info.name();
            if (joinOnSet.contains(name)) {
                if (joinPositions.get(name) != null) {
                    positions[i][j++] = joinPositions.get(name);
                } else {
                    positions[i][j++] = current++;
                    joinPositions.put(name, positions[i][j - 1]);
                }
            } else {
                positions[i][j++] = current++;
            }
        }
        return current;
    }

    /**
     * Compiles each join field name as a property lookup in a context built from this pipe's
     * metadata, naming each expression after its field; evaluating the clause on a row yields the
     * row of its key values.
     */
    private static SelectClause makeSelect(CompilerContext src, String[] joinOn, Metadata meta) throws PipeException {
        CompilerContext newSrc = src.newSource(meta);
        NamedExpressionImpl[] joinExprs = new NamedExpressionImpl[joinOn.length];
        for (int j = 0; j < joinOn.length; j++) {
            joinExprs[j] = new NamedExpressionImpl((Expression) newSrc.compile(new PropertyNode(null, null, joinOn[j])), joinOn[j]);
        }
        return new SelectClauseImpl(joinExprs);
    }

    /**
     * Inputs arrive in pipe order. A null input becomes an empty list so that the later inputs
     * keep the index matching joinOn and positions.
     */
    @Override
    public void flush(Sink sink, Long time, Iterable... events) {
        List<RowList> rowList = new ArrayList<>();
        for (Iterable event : events) {
            if (event instanceof RowList)
                rowList.add((RowList) event);
            else if (event == null)
                rowList.add(new ArrayRowList());
        }
        List<Row> rows = calculate(rowList.toArray(new RowList[0]));
        sink.onEvent(fields, new ArrayRowList(rows));
    }

    /**
     * Groups rows by key value; each key maps to an array with one slot per input, and a slot
     * stays null when that input had no row with that key. The LinkedHashMap keeps keys in
     * first-seen order, which becomes the output order.
     */
    private List<Row> calculate(RowList[] rowLists) {
        Map<Row, List<Row>[]> map = new LinkedHashMap<>();
        for (int i = 0; i < rowLists.length; i++) {
            for (int j = 0; j < rowLists[i].size(); j++) {
                Row row = rowLists[i].get(j);
                // The key row is used as a map key, so grouping depends on Row's equals and
                // hashCode.
                Row on = (Row) joinOn[i].eval(null, row);
                List<Row>[] list = map.computeIfAbsent(on, x -> new List[rowLists.length]);

                if (list[i] == null) {
                    list[i] = new ArrayList<>();
                }

                list[i].add(row);
            }
        }
        // current is reused across keys and recursion levels; sendRow copies its values into a new
        // array, so each emitted row keeps its own values.
        List<Row> list = new ArrayList<>();
        Row[] current = new Row[rowLists.length];

        // Example: key k with A rows [a1, a2] and B rows [b1] yields (a1, b1) and (a2, b1); if B
        // had no row for k, an inner join yields nothing for that key.
        for (Map.Entry<Row, List<Row>[]> entry : map.entrySet()) {
            backtrack(list, 0, entry.getValue(), current);
        }
        return list;
    }

    // Emits every combination of matching rows; a missing side is left null only when the outer join allows it.
    private void backtrack(List<Row> list, int index, List<Row>[] rows, Row[] current) {
        if (index >= rows.length)
            sendRow(list, current);
        else if (rows[index] != null) {
            for (Row row : rows[index]) {
                current[index] = row;
                backtrack(list, index + 1, rows, current);
            }
        } else if ((index > 0 && left) || (index < rows.length - 1 && right)) {
            // Cleared so that a row left over from an earlier key or branch is not written out.
            current[index] = null;
            backtrack(list, index + 1, rows, current);
        }
    }

    /**
     * Columns of a missing side stay null. Shared columns such as the timestamp and the join
     * fields end up with the value from the last non-null side.
     */
    private void sendRow(List<Row> list, Row... rows) {
        Object[] values = new Object[size];
        for (int i = 0; i < positions.length; i++)
            fill(i, values, rows[i]);
        list.add(new ArrayRow(values));
    }

    /**
     * Copies the row's values, in order, to their output columns through positions[k]; a position
     * of -1 skips that value, and a null row writes nothing.
     */
    private void fill(int k, Object[] values, Row row) {
        if (row == null) return;
        int i = 0;
        for (Object obj : row) {
            int pos = positions[k][i++];
            if (pos == -1)
                continue;
            values[pos] = obj;
        }
    }

    /**
     * Each join clause is visited with the visitor returned for its own pipe, so its property
     * references resolve against that pipe; the per-pipe visitors are then combined.
     */
    @Override
    public PropertyVisitor visit(Scope parent, PropertyVisitor visitor) {
        return new CombiningPropertyVisitor(
                Streams.zip(Arrays.stream(pipes), Arrays.stream(joinOn), (p, j) -> {
                    PropertyVisitor v = p.visit(parent, visitor);
                    j.visit(parent, v);
                    return v;
                }).toArray(PropertyVisitor[]::new));
    }
}
