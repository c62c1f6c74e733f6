package spectrum;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Real FFT of a fixed length (a power of two), done by JTransforms.
 */
public class FftTransform implements SpectrumTransform {
    private final int n;
    private final FloatFFT_1D fft;

    public FftTransform(int n) {
        this.n = n;
        // The transform plan is built once for n; every array passed to forward must hold n
        // floats.
        this.fft = new FloatFFT_1D(n);
    }

    /**
     * In-place, unscaled: values[0] = Re[0], values[1] = Re[n/2], then Re[k], Im[k] pairs.
     */
    @Override
    public void forward(float[] values) {
        fft.realForward(values);
    }

    /**
     * Writes the power Re^2 + Im^2 of bins 0..n/2 of a forward-transformed buffer into spectrum.
     */
    @Override
    public void powerSpectrum(float[] values, float[] spectrum) {
        // Bins 0 and n/2 have no imaginary part; their real values are packed into values[0] and
        // values[1].
        spectrum[0] = values[0] * values[0];
        // spectrum needs n/2 + 1 entries, e.g. n = 1024 fills indices 0..512.
        spectrum[n / 2] = values[1] * values[1];
        for (int k = 1; k < n / 2; k++) {
            spectrum[k] = values[2 * k] * values[2 * k] + values[2 * k + 1] * values[2 * k + 1];
        }
    }

    /**
     * No state is kept between frames, so there is nothing to clear.
     */
    @Override
    public void reset() {
    }

    @Override
    public int size() {
        return n;
    }
}
