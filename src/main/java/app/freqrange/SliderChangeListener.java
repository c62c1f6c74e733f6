/*
 * Adapts the range slider's change callback to the dialog: each change is forwarded with its
 * fromUser flag to notifyRangeChanged, which reruns the text and button updaters only for user
 * drags.
 */
package app.freqrange;

import com.google.android.material.slider.RangeSlider;

// Runs the text and button updaters when the slider changes
//
public final class SliderChangeListener implements RangeSlider.OnChangeListener {

    public final Runnable textUpdater;
    public final Runnable buttonUpdater;

    public SliderChangeListener(final Runnable textUpdater, final Runnable buttonUpdater) {
        this.textUpdater = textUpdater;
        this.buttonUpdater = buttonUpdater;
    }

    @Override
    public void onValueChange(final RangeSlider slider, final float value, final boolean fromUser) {
        FrequencyRangeDialog.notifyRangeChanged(textUpdater, buttonUpdater, slider, value, fromUser);
    }
}
