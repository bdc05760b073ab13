/*
 * Compiles an expression that runs over a seq and decides the type of its result. The constructor
 * reads the seq type bound to "seq" in the resolver state and compiles the argument in a child
 * context typed with that seq's element type. When the expression only maps elements over a row
 * with fields, the result is typed as a row with the same field names, and eval copies the
 * produced seq into an ArrayRow to match.
 */
package net.elsaza.pipes.functions;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertySink;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SeqEvaluable;
import net.elsaza.pipes.TypedCacheable;
import com.google.common.collect.Iterables;
import net.elsaza.pipes.modules.FallbackToSeqEvaluable;
import net.elsaza.pipes.stateless.StatelessPipeEvaluable;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.ResolverState;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Preconditions;

public class SeqTransSpec implements TypedCacheable, PropertySink {
    private static final long serialVersionUID = 1L;

    private final SeqEvaluable expr;
    private final Type type;
    private final boolean special;

    public SeqTransSpec(ArgQueue args, ResolverState state) throws PipeException {
        Type<?> param = state.get("seq");
        SeqType seqParam = Type.extract(param, SeqType.class);
        if (seqParam == null)
            throw new PipeException("Must receive a seq as parameter Received: %s", param);

        // The child context is marked safe and carries the seq's element type as its metadata
        // type.
        CompilerContext childContext = args.context().newChildSource(args.metadata().withType(seqParam.type()).withSafe(true));
        this.expr = args.withContext(childContext).getSafe(SeqEvaluable.class, new FallbackToSeqEvaluable());
        this.type = decideReturnType(param);
        // special is true only when decideReturnType replaced the expression's own type, which
        // happens in the row branch; it tells eval to build an ArrayRow.
        this.special = !this.type.equals(this.expr.type());
    }

    private Type decideReturnType(Type param) {
        // E.g. a map to string over a row with number fields a and b gives a row with a and b
        // typed as string, each field staying in its clause.
        if (expr.justMap() && RowType.hasFields(param)) {
            RowFields fields = RowType.getFields(param);
            SeqType seq = Type.extract(expr.type(), SeqType.class);
            Preconditions.checkNotNull(seq, "BUG: if justMap is set, the result should always be a seq(?)");
            return new RowType(new RowFields(
                    convertClause(seq.type(), fields.timestamp()),
                    convertClause(seq.type(), fields.group()),
                    convertClause(seq.type(), fields.select())));
        }
        return expr.type();
    }

    /**
     * Keeps every field name in the clause and gives all of them the single mapped element type.
     */
    private static ClauseInfo convertClause(Type desiredType, ClauseInfo clause) {
        List<FieldInfo> fields = new ArrayList<>();
        for (FieldInfo info : clause) fields.add(new FieldInfo(info.name(), desiredType));
        return new ClauseInfo(fields);
    }

    public Object eval(Scope scope, Iterable obj) {
        Object eval = this.expr.eval(scope, obj);
        // Only Iterable results are copied; any other value is returned as the expression produced
        // it.
        if (special && eval instanceof Iterable)
            eval = new ArrayRow(Iterables.toArray((Iterable) eval, Object.class));
        return eval;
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
        if (this.expr instanceof StatelessPipeEvaluable)
            return ((StatelessPipeEvaluable) this.expr).toString(true);
        return this.expr.toString();
    }
}
