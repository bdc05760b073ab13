package net.elsaza.pipes.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.elsaza.pipes.Row;

/**
 * A row: a seq whose element type is the common type of its fields. Null fields mean a row whose
 * fields are not known.
 */
public class RowType extends SeqType<Row> {
    private static final long serialVersionUID = 1L;
    private final RowFields fields;

    public RowType(RowFields fields) {
        super("row", Row.class, elementType(fields));
        this.fields = fields;
    }

    private static Type<?> elementType(RowFields fields) {
        Type<?> type = null;
        if (fields != null)
            for (FieldInfo field : fields)
                type = min(type, field.type());
        return type != null ? type : OBJECT;
    }

    public RowFields fields() {
        return fields;
    }

    /**
     * The fields of the row the type holds, or null when it holds none.
     */
    public static RowFields getFields(Type<?> type) {
        RowType row = extract(type, RowType.class);
        return row != null ? row.fields : null;
    }

    public static boolean hasFields(Type<?> type) {
        return getFields(type) != null;
    }

    @Override
    public String displayName() {
        return fields == null ? name() : name() + "(" + fields + ")";
    }

    @Override
    public boolean isAssignableTo(Type<?> other) {
        if (!(other instanceof RowType))
            return OBJECT.equals(other) || other instanceof SeqType && type().isAssignableTo(((SeqType<?>) other).type());
        RowFields them = ((RowType) other).fields;
        if (them == null) return true;
        if (fields == null || !fields.sameLayout(them)) return false;
        for (int i = 0; i < fields.size(); i++)
            if (!fields.type(i).isAssignableTo(them.type(i))) return false;
        return true;
    }

    /**
     * Rows of the same layout join field by field; other rows join to a row of unknown fields.
     */
    @Override
    protected Type<?> join(Type<?> other) {
        if (!(other instanceof RowType))
            return super.join(other);
        RowFields them = ((RowType) other).fields;
        if (fields == null || them == null || !fields.sameLayout(them))
            return ROW;
        return new RowType(new RowFields(join(fields.timestamp(), them.timestamp()),
                join(fields.group(), them.group()), join(fields.select(), them.select())));
    }

    private static ClauseInfo join(ClauseInfo a, ClauseInfo b) {
        List<FieldInfo> list = new ArrayList<>();
        for (int i = 0; i < a.size(); i++)
            list.add(new FieldInfo(a.get(i).name(), min(a.get(i).type(), b.get(i).type())));
        return new ClauseInfo(list);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RowType && Objects.equals(fields, ((RowType) o).fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name(), fields);
    }
}
