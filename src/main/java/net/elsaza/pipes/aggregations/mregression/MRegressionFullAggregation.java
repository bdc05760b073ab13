/*
 * Exposes the multiple regression as a row of its sample count, coefficients, correlation and
 * covariance matrices and means. The base class gathers samples into a Regression; evalRegression
 * then boxes each part positionally in the order type() declares its fields.
 */
package net.elsaza.pipes.aggregations.mregression;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.ArrayRow;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Row;
import net.elsaza.pipes.types.ClauseInfo;
import net.elsaza.pipes.types.FieldInfo;
import net.elsaza.pipes.types.RowFields;
import net.elsaza.pipes.types.RowType;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

@Export("mregression.full")
@Help(key = "aggregation-mregression-full")
public class MRegressionFullAggregation extends MRegressionBaseAggregation<Row> {
    private static final long serialVersionUID = 1L;

    public MRegressionFullAggregation(ArgQueue queue) throws PipeException {
        super(queue);
    }

    @Override
    public String toString() {
        return toString("mregression.full");
    }

    @Override
    public Type<Row> type() {
        // Field order here must match the argument order in evalRegression, since ArrayRow is
        // positional; reordering one alone mislabels values.
        return new RowType(new RowFields(new ClauseInfo(
                new FieldInfo("n", Type.NUMBER),
                new FieldInfo("coefficients", new SeqType<>(Type.NUMBER)),
                new FieldInfo("correlation", new SeqType<>(new SeqType<>(Type.NUMBER))),
                new FieldInfo("covariance", new SeqType<>(new SeqType<>(Type.NUMBER))),
                new FieldInfo("mean", new SeqType<>(Type.NUMBER)))));
    }

    @Override
    public Row evalRegression(Regression mtree) {
        // The count is cast so n boxes as a Double, and box passes a null array through as a null
        // field.
        return new ArrayRow(
                ((double) mtree.count()),
                DoubleArrays.box(mtree.coefficients()),
                DoubleArrays.box(mtree.correlation()),
                DoubleArrays.box(mtree.cov()),
                DoubleArrays.box(mtree.mean())
        );
    }
}
