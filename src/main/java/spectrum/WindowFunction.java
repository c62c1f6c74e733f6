/*
 * Defines a window shape through windowValue on [0,1), samples it into coefficients that apply
 * multiplies into a signal, and builds from the same shape a PeakInterpolator; refinePeak feeds it
 * three neighbouring power bins to get a sub-bin peak position and power.
 */
package spectrum;

import java.util.Arrays;

public abstract class WindowFunction {
    private final PeakInterpolator interpolator;
    public final int length;
    private final double[] coefficients;
    private final boolean periodic;
    private final double scale;

    public static class BlackmanHarrisWindow extends WindowFunction {
        public BlackmanHarrisWindow(int length, boolean periodic) {
            super(length, periodic);
        }

        @Override
        protected double windowValue(double x) {
            return (Math.cos(2 * Math.PI * x) * (-0.48829d)) + 0.35875d + (Math.cos(4 * Math.PI * x) * 0.14128d) + (Math.cos(6 * Math.PI * x) * (-0.01168d));
        }
    }

    /**
     * Refines a spectral peak from three neighbouring magnitudes using tables measured on the
     * window's own response.
     */
    private static class PeakInterpolator {
        private final double[] offsets;
        final double[] result;
        private final double[] slopes;

        /**
         * Samples the shape at 256 points, multiplies it by sines from 5.0 down to 3.5 cycles in
         * steps of 1/200, and records each bin-5 magnitude, so responses[j] is the response j/200
         * bins away.
         */
        PeakInterpolator(WindowFunction window) {
            this.slopes = new double[101];
            this.offsets = new double[101];
            this.result = new double[2];
            double[] responses = new double[301];
            double[] original = new double[256];
            for (int i = 0; i < 256; i++) {
                original[i] = window.windowValue(i / 256.0d);
            }
            double[] samples = new double[256];
            GoertzelFilter filter = new GoertzelFilter(256);
            int i2 = 0;
            while (i2 < 301) {
                modulate(samples, 5.0d - (i2 / 200.0d), original);
                responses[i2] = Math.sqrt(filter.computePower(samples, 5));
                i2++;
            }
            int i3 = 0;
            while (i3 <= 100) {
                double left = responses[i3];
                double center = responses[200 - i3];
                double right = responses[200 + i3];
                // For a tone i3/200 bins off its bin, left is that bin's magnitude and center and
                // right are neighbours at 1 - i3/200 and 1 + i3/200; slopes is their drop ratio, 1
                // at i3 = 0, and offsets the on-bin excess over left per larger drop.
                this.slopes[i3] = (left - right) / (left - center);
                this.offsets[i3] = (responses[0] - left) / (left - right);
                i3++;
            }
        }

        private void modulate(double[] out, double f0, double[] ifft) {
            int length = out.length;
            for (int i = 0; i < length; i++) {
                out[i] = Math.sin((2 * Math.PI * f0 * i) / length) * ifft[i];
            }
        }

        synchronized boolean interpolate(double y0, double y1, double y2, float[] peakIndex) {
            if (!solvePeak(y0, y1, y2, this.result)) {
                return false;
            }
            peakIndex[0] = (float) this.result[0];
            peakIndex[1] = (float) this.result[1];
            return true;
        }

        boolean solvePeak(double y0, double y1, double y2, double[] peak) {
            double bigSlope;
            // Only a local maximum at the middle bin can be refined.
            if (!(y0 <= y1 && y1 >= y2)) {
                return false;
            }
            double slope0 = y1 - y0;
            double slope1 = y1 - y2;
            // The larger drop over the smaller is at least 1, matching slopes[0] when the
            // neighbours are equal.
            if (slope0 > slope1) {
                bigSlope = slope0 / slope1;
            } else {
                bigSlope = slope1 / slope0;
            }
            int i = 0;
            while (i < 100 && this.slopes[i] < bigSlope) {
                i++;
            }
            if (i == 0) {
                peak[0] = 0.0d;
                peak[1] = y1;
            } else if (i == 100) {
                // Past the table the offset is clamped to half a bin toward the larger neighbour.
                peak[0] = y0 < y2 ? 0.5d : -0.5d;
                peak[1] = y1 + (this.offsets[99] * Math.abs(slope0 - slope1));
            } else {
                int i2 = i - 1;
                double prev = this.slopes[i2];
                // t blends rows i-1 and i linearly; the offset in bins is (i2 + t)/200, positive
                // when y2 is larger, e.g. i2 40 and t 0.5 give 0.2025.
                double t = (bigSlope - prev) / (this.slopes[i] - prev);
                if (y0 < y2) {
                    peak[0] = (i2 + t) / 200.0d;
                } else {
                    peak[0] = (-(i2 + t)) / 200.0d;
                }
                peak[1] = y1 + (Math.max(slope0, slope1) * ((this.offsets[i2] * (1.0d - t)) + (this.offsets[i] * t)));
            }
            return true;
        }
    }

    protected abstract double windowValue(double d);

    /**
     * windowValue runs inside this superclass constructor, so subclass implementations must not
     * depend on their own fields, which are not yet assigned.
     */
    public WindowFunction(int length, boolean periodic) {
        this.length = length;
        this.coefficients = new double[length];
        for (int i = 0; i < length; i++) {
            this.coefficients[i] = windowValue((double) i / length);
        }
        this.periodic = periodic;
        double sum = 0.0d;
        for (double d3 : this.coefficients) {
            sum += d3;
        }
        // scale is length over the coefficient sum; for Blackman-Harris above length 3 the cosine
        // terms cancel, giving about 1/0.35875 = 2.79, and applying it when periodic makes the
        // mean coefficient 1.
        this.scale = length / sum;
        if (this.periodic) {
            for (int i2 = 0; i2 < length; i2++) {
                this.coefficients[i2] *= this.scale;
            }
        }
        this.interpolator = new PeakInterpolator(this);
    }

    public void apply(float[] signal, int signalFrom, float[] windowed, int windowedFrom) {
        for (int i = 0; i < this.length; i++) {
            windowed[windowedFrom + i] = (float) (this.coefficients[i] * signal[signalFrom + i]);
        }
    }

    public boolean refinePeak(float[] spectrum, int bin, float[] peakBF) {
        // The peak bin needs a neighbour on each side.
        if (bin <= 0 || bin >= spectrum.length - 1) {
            return false;
        }
        // Bins hold power, so the interpolator works on magnitudes and the result is squared back;
        // the offset is added to bin, e.g. bin 10 with offset -0.25 gives 9.75.
        double mL = Math.sqrt(spectrum[bin - 1]);
        double m0 = Math.sqrt(spectrum[bin]);
        double mR = Math.sqrt(spectrum[bin + 1]);
        if (!this.interpolator.interpolate(mL, m0, mR, peakBF)) {
            return false;
        }
        peakBF[0] = peakBF[0] + bin;
        peakBF[1] = peakBF[1] * peakBF[1];
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WindowFunction)) {
            return false;
        }
        WindowFunction r = (WindowFunction) o;
        // Length is covered by comparing the coefficient arrays.
        return getClass() == o.getClass() && Arrays.equals(this.coefficients, r.coefficients) && this.periodic == r.periodic && this.scale == r.scale;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() ^ Integer.valueOf(this.length).hashCode() ^ Double.valueOf(this.coefficients[0]).hashCode() ^ Boolean.valueOf(this.periodic).hashCode() ^ Double.valueOf(this.scale).hashCode();
    }
}
