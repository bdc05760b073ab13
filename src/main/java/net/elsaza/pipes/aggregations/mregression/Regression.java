/*
 * Keeps a streaming summary of rows of numbers: their count, per-variable means and the sums of
 * co-deviation products. Rows are added one at a time with a Welford-style update, and whole
 * summaries merge or unmerge with the pooled formula. From that summary the class derives the
 * sample covariance, the correlation, and least-squares coefficients of the last variable against
 * the others. Those coefficients are found by dropping collinear predictors and solving the normal
 * equations with Gaussian elimination.
 */
package net.elsaza.pipes.aggregations.mregression;

import java.io.Serializable;
import java.util.Arrays;

import net.elsaza.pipes.Tree;

public class Regression implements Tree, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * covn[i][j] is the sum over rows of (x_i − mean_i)(x_j − mean_j), kept symmetric; dividing by
     * n − 1 gives the sample covariance.
     */
    private final double[][] covn;
    private final double[] mean;
    private long n;

    public Regression(int variables) {
        this(new double[variables][variables], new double[variables], 0);
    }

    private Regression(double[][] covn, double[] mean, long n) {
        this.covn = covn;
        this.mean = mean;
        this.n = n;
    }

    public int varCount() {
        return covn.length;
    }

    /**
     * The update uses the old mean and old n, so the mean must change only afterwards. Example:
     * after row [2, 4], covn is zero and the mean is [2, 4]. Row [4, 8] then adds (−2)(−2)·1/2 =
     * 2, (−2)(−4)/2 = 4 and 16/2 = 8, leaving the mean at [3, 6]. xs is assumed to have varCount
     * entries.
     */
    public void add(double... xs) {
        for (int i = 0; i < xs.length; i++)
            for (int j = i; j < xs.length; j++)
                covn[j][i] = covn[i][j] += (mean[i] - xs[i]) * (mean[j] - xs[j]) * n / (n + 1.0);
        n++;
        for (int i = 0; i < xs.length; i++)
            mean[i] += (xs[i] - mean[i]) / n;
    }

    public void add(Regression regression) {
        addInternal(regression, 1);
    }

    public void remove(Regression regression) {
        addInternal(regression, -1);
    }

    /**
     * m is +1 to merge and −1 to unmerge. It combines the two co-moments plus the between-means
     * term n·m·n_b·dx·dy / nn. When the counts cancel to zero, the result resets to empty instead
     * of dividing by zero.
     */
    private void addInternal(Regression regression, int m) {
        long nn = n + m * regression.n;
        if (nn == 0) {
            clear();
            return;
        }

        // The deltas need both means before they are updated, so the mean loop must come after
        // this one.
        for (int i = 0; i < mean.length; i++)
            for (int j = i; j < mean.length; j++) {
                double xdelta = regression.mean[i] - mean[i];
                double ydelta = regression.mean[j] - mean[j];
                covn[i][j] = covn[j][i] = covn[i][j] + m * regression.covn[i][j] + n * m * regression.n * xdelta * ydelta / nn;
            }

        for (int i = 0; i < mean.length; i++)
            mean[i] = (n * mean[i] + m * regression.n * regression.mean[i]) / nn;

        n = nn;
    }

    public void clear() {
        n = 0;
        for (double[] A : covn)
            Arrays.fill(A, 0D);
        Arrays.fill(mean, 0D);
    }

    public Regression copy() {
        double[][] covn = new double[this.covn.length][];
        for (int i = 0; i < this.covn.length; i++)
            covn[i] = Arrays.copyOf(this.covn[i], this.covn[i].length);
        return new Regression(covn, Arrays.copyOf(mean, mean.length), n);
    }

    /**
     * Returns null below two rows, where n − 1 would be zero. The matrix is freshly allocated, so
     * callers may overwrite it.
     */
    public double[][] cov() {
        if (n <= 1)
            return null;
        double[][] M = new double[covn.length][covn.length];
        for (int i = 0; i < mean.length; i++)
            for (int j = i; j < mean.length; j++)
                M[i][j] = M[j][i] = covn[i][j] / (n - 1);
        return M;
    }

    public double[][] correlation() {
        double[][] cov = cov();
        if (cov == null)
            return null;
        // The off-diagonals read the variances on the diagonal, so the diagonal is set to 1 only
        // after they are all scaled.
        for (int i = 0; i < cov.length; i++)
            for (int j = i + 1; j < cov.length; j++)
                cov[i][j] = cov[j][i] = cov[i][j] / (Math.sqrt(cov[i][i]) * Math.sqrt(cov[j][j]));
        for (int i = 0; i < cov.length; i++)
            cov[i][i] = 1;
        return cov;
    }

    public double[] coefficients() {
        double[][] cov = cov();
        if (cov == null)
            return null;

        // n here is the number of predictors; the last variable is the response, so column n of
        // cov holds each predictor's covariance with it and forms the right-hand side.
        int n = cov.length - 1;
        int[] P = new int[n];
        int m;

        m = filterIndependentVariables(cov, n, P);

        if (!solve(cov, m))
            return null;

        return finalizeCoefficients(cov, n, m, P);
    }

    /**
     * The result reuses the response row cov[n], which solve never touches. Its layout is
     * [intercept, slope of variable 0, …], with dropped predictors given 0. The intercept is
     * mean_y − Σ slope·mean of each kept predictor.
     */
    private double[] finalizeCoefficients(double[][] cov, int n, int m, int[] P) {
        double intercept = mean[mean.length - 1];
        for (int i = 0; i < m; i++) //TODO fix intercept for ignored variables (now behaving as if they are equal to 0)
            intercept -= cov[i][m] * mean[P[i]];
        double[] coeficients = cov[n];
        coeficients[0] = intercept;
        for (int i = 0; i < n; i++)
            coeficients[i + 1] = 0;
        for (int i = 0; i < m; i++)
            coeficients[P[i] + 1] = cov[i][m];
        return coeficients;
    }

    /**
     * Keeps predictor i unless its squared correlation with any earlier predictor is within 1e-6
     * of 1; the (n − 1) scalings cancel in that ratio. The kept indices go into P in increasing
     * order and their count is returned.
     */
    private int filterIndependentVariables(double[][] cov, int n, int[] P) {
        int k = 0;
        for (int i = 0; i < n; i++) {
            boolean independent = true;
            for (int j = 0; j < i; j++) {
                /* if two variables are linear
                   dependent, the determinant of the
                   covariance matrix is zero */
                double xy = cov[i][j] / (n - 1);
                double xx = cov[i][i] / (n - 1);
                double yy = cov[j][j] / (n - 1);
                if (Math.abs(Math.abs(xy * xy / xx / yy) - 1) < 1e-6)
                    independent = false;
            }

            if (independent)
                P[k++] = i;
        }

        // Compacts the kept k×k block into the top-left, with the response column moved to column
        // k. Because P[i] ≥ i and P increases, each read comes from an entry not yet overwritten.
        for (int i = 0; i < k; i++)
            for (int j = 0; j < k; j++)
                cov[i][j] = cov[P[i]][P[j]];

        for (int i = 0; i < k; i++)
            cov[i][k] = cov[P[i]][n];
        return k;
    }

    /**
     * Solves the n×n system whose right-hand side is column n, in place. The solution replaces
     * that column, and the method returns false when a pivot is exactly zero.
     */
    private boolean solve(double[][] A, int n) {
        // Gaussian elimination with partial pivoting

        for (int i = 0; i < n; i++) {
            // find pivot row and swap
            int max = i;
            for (int j = i + 1; j < n; j++)
                if (Math.abs(A[j][i]) > Math.abs(A[max][i]))
                    max = j;
            // Moving whole rows keeps the right-hand side aligned with its equation.
            swap(i, max, A);

            // singular
            if (A[i][i] == 0.0)
                return false;

            // eliminate entries below the pivot
            for (int j = i + 1; j < n; j++) {
                double m = A[j][i] / A[i][i];
                for (int k = i + 1; k < n + 1; k++)
                    A[j][k] -= A[i][k] * m;
                A[j][i] = 0;
            }
        }

        // back substitution
        for (int j = n - 1; j >= 0; j--) {
            double t = 0.0;
            for (int k = j + 1; k < n; k++)
                t += A[j][k] * A[k][n];
            // The values from rows below are already solved in column n, so each row needs only
            // its own pivot division.
            A[j][n] = (A[j][n] - t) / A[j][j];
        }

        return true;
    }

    private void swap(int i, int j, double[][] M) {
        double[] temp = M[i];
        M[i] = M[j];
        M[j] = temp;
    }

    public long count() {
        return n;
    }

    /**
     * Returns the live array, not a copy, so writing to it changes the sketch.
     */
    public double[] mean() {
        if (n == 0)
            return null;
        return mean;
    }
}
