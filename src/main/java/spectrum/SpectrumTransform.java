package spectrum;

/**
 * Transform over a fixed-length real buffer; size() sets every buffer length.
 */
public interface SpectrumTransform {
    void forward(float[] values);

    void inverse(float[] values, float[] values2);

    void reset();

    int size();
}
