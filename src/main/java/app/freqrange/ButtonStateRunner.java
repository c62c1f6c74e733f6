/*
 * Bundles a dialog, its range slider and the four step buttons so that the button refresh can be
 * rerun as a plain Runnable. Each run hands them all to FrequencyRangeDialog.refreshButtons, which
 * reads the current thumb positions and enables or dims each button.
 */
package app.freqrange;

import android.view.View;

import com.google.android.material.slider.RangeSlider;

// Keeps step buttons enabled/disabled according to slider limits
//
public final class ButtonStateRunner implements Runnable {

    public final FrequencyRangeDialog dialog;
    public final RangeSlider slider;
    public final View leftDownButton;
    public final View leftUpButton;
    public final View rightDownButton;
    public final View rightUpButton;

    public ButtonStateRunner(final FrequencyRangeDialog dialog,
                             final RangeSlider slider,
                             final View leftDownButton,
                             final View leftUpButton,
                             final View rightDownButton,
                             final View rightUpButton) {

        this.dialog = dialog;
        this.slider = slider;
        this.leftDownButton = leftDownButton;
        this.leftUpButton = leftUpButton;
        this.rightDownButton = rightDownButton;
        this.rightUpButton = rightUpButton;
    }

    @Override
    public void run() {
        // Argument order matters: refreshButtons takes each side's down button before its up
        // button, the same order as the constructor.
        FrequencyRangeDialog.refreshButtons(
                this.dialog,
                this.slider,
                this.leftDownButton,
                this.leftUpButton,
                this.rightDownButton,
                this.rightUpButton
        );
    }
}
