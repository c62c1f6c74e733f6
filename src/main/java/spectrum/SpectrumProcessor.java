/*
 * Turns the newest block of samples into a power spectrum: processAndNormalize windows or copies
 * the last size samples into a buffer, transforms it forward, can divide by size, and marks the
 * spectrum invalid; getSpectrum then computes power bins once and reuses them until the next
 * process call.
 */
package spectrum;

public class SpectrumProcessor {
    public final int binCount;
    private final float[] buffer;
    private double cachedEnergy;
    private double cachedPeak;
    private boolean energyStale;
    private boolean magnitudeStale;
    private boolean peakStale;
    public final int size;
    private final float[] spectrum;
    private boolean spectrumValid;
    private final SpectrumTransform transform;
    public final WindowFunction window;
    private float[] cacheA = null;
    private float[] cacheB = null;
    private float[] cacheC = null;
    private float[] cacheD = null;
    private boolean powerStale = false;

    public SpectrumProcessor(SpectrumTransform transform, WindowFunction window) {
        this.cachedPeak = 0.0d;
        this.cachedEnergy = 0.0d;
        // A window must match the transform length, since apply writes exactly window.length
        // values into a buffer of transform size.
        if (window != null && transform.size() != window.length) {
            throw new AssertionError();
        }
        this.transform = transform;
        this.window = window;
        this.size = transform.size();
        this.buffer = new float[this.size];
        // Real input of length N gives N/2+1 bins, e.g. 1024 samples give 513.
        this.binCount = (this.size / 2) + 1;
        this.spectrum = new float[this.binCount];
        // Starts valid so getSpectrum before any process returns the zero-filled array without
        // calling the transform.
        this.spectrumValid = true;
        this.magnitudeStale = false;
        this.powerStale = false;
        this.energyStale = false;
        this.peakStale = false;
    }

    /**
     * Computed lazily: only the first getSpectrum after process pays for the powerSpectrum call.
     */
    private void computeSpectrum() {
        if (!this.spectrumValid) {
            this.transform.powerSpectrum(this.buffer, this.spectrum);
            this.spectrumValid = true;
        }
    }

    public synchronized float[] getSpectrum() {
        computeSpectrum();
        // Returns the internal array, which later calls overwrite in place.
        return this.spectrum;
    }

    public synchronized void process(float[] realIn) {
        processAndNormalize(realIn, true);
    }

    public synchronized void processAndNormalize(float[] realIn, boolean normalize) {
        if (realIn.length < this.size) {
            throw new AssertionError("Wrong signal length");
        }
        if (this.window != null) {
            // Reading starts at realIn.length - size, e.g. 1500 samples with size 1024 start at
            // 476, so longer input contributes only its newest samples.
            this.window.apply(realIn, realIn.length - this.size, this.buffer, 0);
        } else {
            System.arraycopy(realIn, realIn.length - this.size, this.buffer, 0, this.size);
        }
        this.transform.forward(this.buffer);
        if (normalize) {
            for (int i = 0; i < this.buffer.length; i++) {
                this.buffer[i] /= this.size;
            }
        }
        this.spectrumValid = false;
        this.magnitudeStale = false;
        this.powerStale = false;
        this.energyStale = false;
        this.peakStale = false;
    }

    public void reset() {
        this.transform.reset();
    }

    public SpectrumProcessor(WindowFunction window) {
        this(new FftTransform(window.length), window);
    }
}
