package spectrum;

/**
 * Single-bin DFT with sine and cosine tables precomputed for one length.
 */
public class GoertzelFilter {
    public final double[] cosTable;
    public final int size;
    public final double[] sinTable;
    public double imag = 0.0d;
    public double real = 0.0d;

    public GoertzelFilter(int size) {
        this.size = size;
        this.cosTable = new double[size];
        this.sinTable = new double[size];
        for (int i = 0; i < size; i++) {
            double d = i;
            double d2 = size;
            Double.isNaN(d);
            Double.isNaN(d2);
            // Angle 2πi/size for table entry i.
            double t = (6.283185307179586d * d) / d2;
            this.cosTable[i] = Math.cos(t);
            this.sinTable[i] = Math.sin(t);
        }
    }

    public synchronized double computePower(double[] signal, int k) {
        double d;
        double d2;
        accumulate(signal, k);
        d = this.real;
        d2 = this.imag;
        return (d * d) + (d2 * d2);
    }

    /**
     * Restarts from zero on each call, so results never carry over between signals.
     */
    public synchronized void accumulate(double[] signal, int k) {
        reset();
        for (int i = 0; i < this.size; i++) {
            // The modulo wraps the phase index, so any bin k reuses the same tables; i*k overflows
            // int for very large size times k.
            int index = (i * k) % this.size;
            this.real += this.cosTable[index] * signal[i];
            // Subtracting gives the e^{-jωt} sign of the forward DFT.
            this.imag -= signal[i] * this.sinTable[index];
        }
    }

    public void reset() {
        this.real = 0.0d;
        this.imag = 0.0d;
    }
}
