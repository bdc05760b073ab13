/*
 * Exposes the regression aggregation as a sequence of numbers. The shared base collects and merges
 * Regression sketches, and evaluation turns the merged sketch into its coefficients: the intercept
 * first, then one slope per independent variable.
 */
package net.elsaza.pipes.aggregations.mregression;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.SeqType;
import net.elsaza.pipes.types.Type;

@Export("mregression")
@Help(key = "aggregation-mregression")
public class MRegressionAggregation extends MRegressionBaseAggregation<Iterable> {
    public MRegressionAggregation(ArgQueue queue) throws PipeException {
        super(queue);
    }

    @Override
    public Type<Iterable> type() {
        return new SeqType<>(Type.NUMBER);
    }

    @Override
    public Iterable evalRegression(Regression mtree) {
        return DoubleArrays.box(mtree.coefficients());
    }

    @Override
    public String toString() {
        return toString("mregression");
    }
}
