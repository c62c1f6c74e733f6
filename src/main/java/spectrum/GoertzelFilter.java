/*
 * Computes the power of one DFT bin of a fixed-length signal from sine and cosine tables built
 * once for that length; computePower runs accumulate, which clears and refills the shared real and
 * imag sums, then squares them.
 */
package spectrum;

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
            double t = (2 * Math.PI * i) / size;
            this.cosTable[i] = Math.cos(t);
            this.sinTable[i] = Math.sin(t);
        }
    }

    public synchronized double computePower(double[] signal, int k) {
        accumulate(signal, k);
        return (this.real * this.real) + (this.imag * this.imag);
    }

    public synchronized void accumulate(double[] signal, int k) {
        reset();
        for (int i = 0; i < this.size; i++) {
            // The phase i*k wraps modulo size, e.g. size 256, k 5 and i 100 give index 244.
            int index = (i * k) % this.size;
            this.real += this.cosTable[index] * signal[i];
            this.imag -= signal[i] * this.sinTable[index];
        }
    }

    public void reset() {
        this.real = 0.0d;
        this.imag = 0.0d;
    }
}
