/*
 * Returns the masked inset types regardless of current bar visibility; the WindowInsets call needs
 * API 30.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class InsetsHelper {
    static public Insets insetsIgnoringVisibility(WindowInsets insets, int typeMask) {
        return insets.getInsetsIgnoringVisibility(typeMask);
    }
}
