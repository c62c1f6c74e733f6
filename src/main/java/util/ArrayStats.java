package util;

/**
 * Small array and number helpers of the analyzer.
 */
public final class ArrayStats {

    private ArrayStats() {
    }

    public static boolean contains(Object[] array, Object value) {
        for (Object element : array) {
            // Compares by identity, not by equals.
            if (element == value) return true;
        }
        return false;
    }

    /** The smallest power of two, from 128 up, that is at least length. */
    public static int fftSize(float length) {
        int size = 128;
        while (size < length) size *= 2;
        return size;
    }

    public static float max(float[] values) {
        // An empty array gives negative infinity; a NaN element makes the result NaN.
        float max = Float.NEGATIVE_INFINITY;
        for (float value : values) max = Math.max(max, value);
        return max;
    }

    /** Floor modulo: the result takes the sign of m, e.g. mod(-1, 12) is 11. */
    public static int mod(int x, int m) {
        return Math.floorMod(x, m);
    }
}
