/*
 * Holds one step button's thumb (0 left, 1 right) and direction (-1 down, +1 up) along with the
 * shared updaters. A click hands these to FrequencyRangeDialog.stepThumb, which moves that thumb
 * by the slider's step size when it stays on the track, then refreshes labels and buttons.
 */
package app.freqrange;

import android.view.View;

import com.google.android.material.slider.RangeSlider;

// Moves one slider thumb by one step when a step button is clicked
//
public final class StepClickListener implements View.OnClickListener{

    public final RangeSlider slider;
    public final int thumbIndex;
    public final int stepDirection;

    public final Runnable textUpdater;
    public final Runnable buttonUpdater;

    public StepClickListener(final RangeSlider slider,
                             final int thumbIndex,
                             final int stepDirection,
                             final Runnable textUpdater,
                             final Runnable buttonUpdater)
    {
        this.slider = slider;
        this.thumbIndex = thumbIndex;
        this.stepDirection = stepDirection;

        this.textUpdater = textUpdater;
        this.buttonUpdater = buttonUpdater;
    }

    @Override
    public void onClick( final View button) {
        FrequencyRangeDialog.stepThumb(
                this.slider,
                this.thumbIndex,
                this.stepDirection,
                this.textUpdater,
                this.buttonUpdater,
                button
        );
    }
}
