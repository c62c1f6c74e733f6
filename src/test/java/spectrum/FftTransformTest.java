/*
 * Checks FftTransform and SpectrumProcessor with sines of amplitude 0.5: an exact-bin sine whose
 * power lands in one bin, an off-bin 1 kHz tone located through a Blackman-Harris window and
 * refinePeak, and the processor's normalization without a window.
 */
package spectrum;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FftTransformTest {

    @Test
    public void powerOfASineLandsInItsBin() {
        final int n = 1024;
        final float[] values = new float[n];
        // 8 whole periods, amplitude 0.5: the unscaled FFT gives |X[8]| = 0.5 * n / 2.
        for (int i = 0; i < n; i++) values[i] = (float) (0.5 * Math.sin(2 * Math.PI * 8 * i / n));
        final FftTransform fft = new FftTransform(n);
        fft.forward(values);
        // Real input of length n gives n/2 + 1 bins, 0 through n/2 inclusive.
        final float[] power = new float[n / 2 + 1];
        fft.powerSpectrum(values, power);

        // With n = 1024 this is 256², which is 65536.
        final float expected = (0.5f * n / 2) * (0.5f * n / 2);
        assertEquals(expected, power[8], expected * 1e-4f);
        for (int k = 0; k <= n / 2; k++) {
            // The sine has whole periods, so no leakage is expected and every other bin must be
            // near zero.
            if (k != 8) assertEquals("bin " + k, 0, power[k], expected * 1e-6f);
        }
    }

    @Test
    public void processorNormalizesToTheSinePowerAtItsFrequency() {
        final int n = 4096;
        final float[] signal = new float[n];
        // 1000 Hz falls between bins, at 1000 × 4096 / 44100 ≈ 92.88, so refinePeak yields a
        // fractional bin that is scaled back to Hz.
        for (int i = 0; i < n; i++) signal[i] = (float) (0.5 * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
        final WindowFunction window = new WindowFunction.BlackmanHarrisWindow(n, true);
        final SpectrumProcessor processor = new SpectrumProcessor(window);
        processor.process(signal);
        final float[] spectrum = processor.getSpectrum();
        int best = 0;
        for (int i = 0; i < spectrum.length; i++) if (spectrum[i] > spectrum[best]) best = i;
        final float[] peak = new float[2];
        window.refinePeak(spectrum, best, peak);
        assertEquals(1000.0, peak[0] * 44100.0 / n, 0.5);
        // The value 0.0625 is (0.5 / 2)², the same level the unwindowed test expects at an exact
        // bin.
        assertEquals(0.0625, peak[1], 0.001);
    }

    @Test
    public void processorWithoutAWindowTransformsTheSignalAsItIs() {
        final int n = 1024;
        final float[] signal = new float[n];
        for (int i = 0; i < n; i++) signal[i] = (float) (0.5 * Math.sin(2 * Math.PI * 8 * i / n));
        final SpectrumProcessor processor = new SpectrumProcessor(new FftTransform(n), null);
        processor.process(signal);
        // Normalized by n: |X[8]| / n = 0.25.
        assertEquals(0.0625, processor.getSpectrum()[8], 1e-5);
    }
}
