/*
 * Fixed-size transform: forward on a buffer, then powerSpectrum into bins.
 */
package spectrum;

public interface SpectrumTransform {
    void forward(float[] values);

    void powerSpectrum(float[] values, float[] spectrum);

    void reset();

    int size();
}
