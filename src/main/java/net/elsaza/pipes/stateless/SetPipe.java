package net.elsaza.pipes.stateless;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Evaluable;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.NamedExpression;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.PropertyReplacer;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.Scope;
import net.elsaza.pipes.SelectClause;
import com.google.common.collect.Iterables;
import net.elsaza.pipes.model.SelectClauseImpl;
import net.elsaza.pipes.modules.FallbackToNamed;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.Level;
import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.SetPipePropertyVisitor;
import net.elsaza.pipes.util.TransformIterable;

@Export("@set")
@Help(key = "pipe-set")
public class SetPipe extends BaseStatelessPipe {
    private static final long serialVersionUID = 1L;

    public SetPipe(ArgQueue args) throws PipeException {
        super(args.context(), new MyEvaluable(args));
    }

    private static class MyEvaluable extends StatelessPipeEvaluable {
        private static final long serialVersionUID = 1L;
        private final SelectClause select;
        private final RowFields fakeFields;
        private final PropertyReplacer config;
        private final SeqType type;

        public MyEvaluable(ArgQueue args) throws PipeException {
            this.select = new SelectClauseImpl(
                    args.scalar(Type.OBJECT).arraySafe(NamedExpression.class, new FallbackToNamed(Level.SCALAR)));
            // Timestamp and group clauses are left empty, so replaceValues receives only the
            // fields this select assigns.
            this.fakeFields = new RowFields(
                    new ClauseInfo(new FieldInfo[0]),
                    new ClauseInfo(new FieldInfo[0]),
                    select.info()
            );
            this.config = args.context().makeReplacer();
            Metadata old = args.context().metadata();
            RowFields oldFields = old.getRowFields();
            // With no upstream row fields, the element type falls back to OBJECT. Otherwise the
            // old select fields come first, then the new ones, and timestamp and group are kept.
            if (oldFields == null)
                this.type = new SeqType(Type.OBJECT);
            else {
                RowFields fields = new RowFields(
                        oldFields.timestamp(), oldFields.group(),
                        new ClauseInfo(Iterables.concat(oldFields.select(), select.info()))
                );
                this.type = new SeqType(new RowType(fields));
            }
        }

        @Override
        public Iterable eval(Scope scope, Iterable object) {
            if (object == null)
                return null;
            // Rows are transformed lazily as the result is iterated, one output per input, which
            // is why justMap returns true.
            return new TransformIterable<>(scope, object, new SetEvaluable());
        }

        @Override
        public PropertyVisitor visit(Scope scope, PropertyVisitor visitor) {
            select.visit(scope, visitor);
            // The select's own properties are visited first; later visits go through a wrapper
            // built from this select's field info.
            return new SetPipePropertyVisitor(visitor, select.info());
        }

        @Override
        public SeqType type() {
            return type;
        }

        @Override
        public boolean justMap() {
            return true;
        }

        @Override
        public String toString(boolean parens) {
            return BaseStatelessPipe.toString(parens, "@set", select);
        }

        private class SetEvaluable implements Evaluable {
            private static final long serialVersionUID = 1L;

            @Override
            public Object eval(Scope scope, Object object) {
                // The select clause is expected to produce a Row; its values are written onto the
                // original object.
                Row row = (Row) select.eval(scope, object);
                return config.replaceValues(object, fakeFields, row);
            }

            @Override
            public String toString() {
                return MyEvaluable.this.toString(true);
            }
        }
    }
}
