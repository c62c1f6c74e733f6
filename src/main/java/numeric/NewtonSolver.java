package numeric;

/**
 * Newton's method for a root of value(x); subclasses supply the function and its derivative.
 */
public abstract class NewtonSolver {

    protected abstract double value(double x);

    protected abstract double derivative(double x);

    /**
     * Called when maxIter steps did not converge, with the last step's index, x, value and step;
     * solve then returns the last x.
     */
    protected void onTrialLimitExceeded(int i, double x, double fx, double d) {
    }

    public double solve(double x0, double tol, int maxIter) {
        double x = x0;
        // With maxIter 0 or less no step runs: fx and d stay 0 and x0 is returned.
        double fx = 0.0, d = 0.0;
        for (int i = 0; i < maxIter; i++) {
            fx = value(x);
            // d is the Newton step f(x)/f'(x). A zero derivative makes it infinite or NaN, and
            // then the tolerance test never passes.
            d = fx / derivative(x);
            x -= d;
            // Convergence is judged on the step size, not on fx; the returned x already includes
            // this step.
            if (Math.abs(d) < tol) {
                return x;
            }
        }
        // i is passed as maxIter, the number of steps taken.
        onTrialLimitExceeded(maxIter, x, fx, d);
        return x;
    }
}
