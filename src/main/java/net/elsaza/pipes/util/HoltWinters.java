/*
 * Double exponential smoothing. The first value sets the level to x and the trend to zero; each
 * later value is blended into the level with weight alpha and into the trend with weight beta.
 * With alpha and beta of 0.5, offering 10 and then 20 gives level 15 and trend 2.5.
 */
package net.elsaza.pipes.util;

public class HoltWinters {
    private final double alpha, beta;
    private volatile long i;
    private volatile double s, b;

    public HoltWinters(double alpha, double beta) {
        this.alpha = alpha;
        this.beta = beta;
        this.i = 0;
    }

    /**
     * Only the level is exposed through value; the trend only feeds the next level.
     */
    public void offer(double x) {
        if (i == 0) {
            b = 0;
            s = x;
        } else {
            double newS = alpha * x + (1 - alpha) * (s + b);
            double newB = beta * (newS - s) + (1 - beta) * b;

            s = newS;
            b = newB;
        }
        i++;
    }

    public double value() {
        return s;
    }
}
