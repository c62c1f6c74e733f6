/*
 * Lets the user pick a frequency range on a range slider through one of three scales that convert
 * values to slider positions and back: linear and logarithmic ones on a 0..1 track with editable
 * number labels, and a note scale whose track counts semitones and moves by step buttons. Nothing
 * is built until the host activity calls the factory registered in onCreateDialog; that call picks
 * the scale, and buildContent wires the slider, labels, buttons and watchers around it. Drags,
 * step clicks and label edits share one text updater and one button updater; OK and cancel both
 * report to the host through the scale's notifyChange.
 */
package app.freqrange;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.slider.RangeSlider;

import java.util.List;
import java.util.Locale;

import jp.branotix.nobapp.soundanalyzer.free.R;

public class FrequencyRangeDialog
extends DialogFragment {

    // auxiliary structs ...............................................................................................

    public interface ScaleFactory {
        /**
         * Called by the host with the limits, the starting values and the options; the dialog's
         * implementation picks the scale from them and builds the content.
         */
        void create(FrequencyRange range, ScaleOptions options);
    }

    //Boundaries and current values
    public static class FrequencyRange {
        /**
         * Limits bound the slider track; minValue and maxValue are the starting selection, shown
         * first and reported back unchanged on cancel.
         */
        final float minLimit;
        final float maxLimit;
        final float minValue;
        final float maxValue;

        public FrequencyRange(float minLimit, float maxLimit, float minValue, float maxValue) {
            this.minLimit = minLimit;
            this.maxLimit = maxLimit;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }

    // Optional parameters
    public static class ScaleOptions {
        /**
         * musical takes precedence over linear when the dialog picks a scale, and neither set
         * gives a logarithmic scale; baseFrequency is read only by the note scale as the reference
         * of its cents conversion.
         */
        final boolean linear;
        final boolean musical;
        final float baseFrequency; // diapason

        public ScaleOptions(boolean linear, boolean musical, float baseFrequency) {
            this.linear = linear;
            this.musical = musical;
            this.baseFrequency = baseFrequency;
        }
    }

    /**
     * Implemented by the activity hosting the dialog: it receives the factory when the dialog is
     * created and gets the final range through onRangeSelected, with ok false on cancel.
     */
    public interface DialogHost {
        void onRangeSelected( boolean ok, float minValue, float maxValue);
        void registerFactory(ScaleFactory factory);
    }

    /**
     * Common base of the three scales: it copies the range and defines how values map to slider
     * positions, how they are labelled, and which track range, step and separation the slider
     * gets.
     */
    private static abstract class FrequencyScale {
        final float minLimit;
        final float maxLimit;
        final float minValue;
        final float maxValue;

        private final DialogHost host;

        FrequencyScale(FrequencyRange range,
                       final DialogHost host)
        {
            minLimit = range.minLimit;
            maxLimit = range.maxLimit;
            minValue = range.minValue;
            maxValue = range.maxValue;

            this.host = host;

        }

        //positional representation
        abstract float toPosition(float v);
        /**
         * Inverse of toPosition, used when labels are refreshed and when OK converts thumb
         * positions back to values.
         */
        abstract float toValue(float p);

        abstract CharSequence format(float v);

        /**
         * Continuous scales get editable labels and no step buttons; discrete ones get read-only
         * labels and step buttons.
         */
        abstract boolean isContinuous();

        // slider mechanics
        abstract float getValueFrom();
        abstract float getValueTo();
        abstract float getStepSize();
        abstract float getMinSeparation();

        /**
         * The one path to the host's onRangeSelected, used by both the OK button and onCancel.
         */
        void notifyChange( boolean ok, float minValue, float maxValue)
        {
            this.host.onRangeSelected(ok, minValue, maxValue);
        }

    }

    // -------------------------------------------------------------------------------------------------------------------

    //Linear scale
    private static class LinearScale extends NumericScale {

        public LinearScale(
                final FrequencyRange range,
                final DialogHost host)
        {
            super(range, host);
        }

        @Override
        public float toPosition(float v) {
            // Maps minLimit to 0 and maxLimit to 1: with limits 20 and 20000, 10010 gives 0.5.
            // Values outside the limits give positions outside 0..1.
            return (v - minLimit) / (maxLimit - minLimit);
        }

        @Override
        public float toValue(float p) {
            return minLimit + p * (maxLimit - minLimit);
        }
    }

    /**
     * Base of the continuous scales: the slider runs over positions 0..1 with no step or
     * separation, and labels are plain numbers.
     */
    private static abstract class NumericScale extends FrequencyScale {

        public NumericScale(
            final FrequencyRange range,
            final DialogHost host)
        {
            super(range, host);
        }

        private static String formatLabel(float v) {
            // Below 9.95 one decimal is shown, otherwise none, so 9.94 gives 9.9 and 9.96 gives 10
            // rather than 10.0; Locale.US keeps a dot as decimal separator, which Float.parseFloat
            // in the label watcher reads back.
            return v < 9.95f ? String.format(Locale.US, "%.1f", v) : String.format(Locale.US, "%.0f", v);
        }

        @Override
        public CharSequence format(float v) {
            return formatLabel(v);
        }

        @Override
        public boolean isContinuous() {
            return true;
        }

        @Override
        float getValueFrom() {
            return 0.0f;
        }

        @Override
        float getValueTo() {
            return 1.0f;
        }

        @Override
        float getStepSize() {
            // A step size of 0 lets the thumbs move freely instead of snapping to steps.
            return 0;
        }

        @Override
        public float getMinSeparation() {
            // Zero separation lets both thumbs meet; the label watcher compares against this value
            // too, so it accepts any pair whose right position is not below the left.
            return 0;
        }
    }

    //Logarithmic scale
    private static class LogScale extends NumericScale {

        public LogScale(
            final FrequencyRange range,
            final DialogHost host)
        {
            super(range, host);
        }

        @Override
        public float toPosition(float v) {
            // Position is the fraction of the log distance from minLimit to maxLimit: with limits
            // 20 and 20000, about 632.5 (their geometric mean) gives 0.5. Zero or negative values
            // give infinities or NaN.
            final double num = Math.log(v / minLimit);
            final double denom = Math.log(maxLimit / minLimit);
            return (float) (num / denom);
        }

        @Override
        public float toValue(float p) {
            // Inverse of toPosition: p 0 gives minLimit, p 1 gives maxLimit and p 0.5 their
            // geometric mean.
            return (float) (minLimit * Math.pow(maxLimit / minLimit, p));
        }

    }

    /**
     * Discrete scale whose slider positions are semitone indexes derived from a cents count
     * relative to baseFrequency; thumbs move one semitone at a time and labels show note name and
     * octave.
     */
    private static class NoteScale extends FrequencyScale {
        /**
         * Twelve names, indexes 0 to 11, with each '#' replaced by U+266F before splitting on
         * whitespace.
         */
        private static final String[] NOTE_NAMES =
                "C C# D D# E F F# G G# A A# B".replace('#','\u266f') //"C C\u266F D D\u266F E F F\u266F G G\u266F A A\u266F B"
                .split("\\s");

        final ScaleOptions options;
        final int minNote;
        final int maxNote;

        public NoteScale(
                final FrequencyRange range,
                final ScaleOptions options,
                final DialogHost host)
        {
            super(range, host);
            this.options = options;

            final float loMusical = frequencyToCents(range.minLimit);
            final float hiMusical = frequencyToCents(range.maxLimit);

            // Track ends are the limits rounded to the nearest semitone index, so they may lie up
            // to half a semitone outside the limits.
            minNote = Math.round(loMusical / 100.0f);
            maxNote = Math.round(hiMusical / 100.0f);
        }

        private float frequencyToCents(float frequency) {
            // Traced with baseFrequency 440: a frequency of 440 gives 1200 * (0 + 4.75) = 5700
            // cents, and each doubling of frequency adds 1200.
            return 1200.0f
                    * (float) (Math.log(frequency / options.baseFrequency) / Math.log(2) + 4.75);
        }

        private float centsToFrequency(float cents) {
            // Inverse of frequencyToCents: 5700 cents with baseFrequency 440 gives 440 * 2^(4.75 -
            // 4.75) = 440.
            return options.baseFrequency * (float) Math.pow(2, (double) cents / 1200.0 - 4.75);
        }

        @Override
        CharSequence format(float v) {

            // cents holds the rounded semitone index; floor keeps the name index in 0..11 even for
            // negative indexes. Index 57 gives octave 4 and name index 9, so 440 with
            // baseFrequency 440 is labelled A4; index -1 gives octave -1 and name index 11.
            final int cents = Math.round(frequencyToCents(v) / 100);
            final int octave = (int) Math.floor(cents / 12f);
            final String noteName = NOTE_NAMES[cents - 12 * octave];

            // The letter is enlarged, a sharp sign if present becomes a smaller superscript, and
            // the octave number is drawn smaller; a natural note gets an empty modifier whose
            // spans cover an empty range.
            final Spannable noteMain = new SpannableString(noteName.substring(0, 1));
            noteMain.setSpan(new RelativeSizeSpan(1.2f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final Spannable noteModifier = new SpannableString(noteName.length() == 2 ? noteName.substring(1, 2) : "");
            noteModifier.setSpan(new RelativeSizeSpan(0.7f * 1.2f), 0, noteModifier.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            noteModifier.setSpan(new SuperscriptSpan(), 0, noteModifier.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final Spannable noteOctaveNumber = new SpannableString(String.valueOf(octave));
            noteOctaveNumber.setSpan(new RelativeSizeSpan(0.7f * 1.2f), 0, noteOctaveNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(noteMain);
            stringBuilder.append(noteModifier);
            stringBuilder.append(noteOctaveNumber);

            return stringBuilder;
        }

        @Override
        boolean isContinuous() {
            return false;
        }

        @Override
        float toPosition(float v) {
            // Returns the semitone index itself, so a value is snapped to the nearest note before
            // it is placed on the track.
            return Math.round(frequencyToCents(v) / 100);
        }

        @Override
        float toValue(float p) {
            // A track position p is a semitone index, so p * 100 is its cents; OK therefore
            // reports the exact frequency of the chosen note.
            return centsToFrequency(p * 100);
        }

        @Override
        float getValueFrom() {
            return minNote;
        }

        @Override
        float getValueTo() {
            return maxNote;
        }

        @Override
        float getStepSize() {
            return 1;
        }

        @Override
        float getMinSeparation() {
            // Together with the step of 1, this keeps the thumbs on whole semitone indexes and at
            // least one note apart.
            return 1;
        }
    }

    // data members .................................................................................................

    private FrequencyScale scale;

    // auxiliary methods

    private void buildContent(AlertDialog.Builder builder)
    {
        // Reached only from the factory registered in onCreateDialog, after scale has been set;
        // every helper below reads this.scale.
        final View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.freq_range_editor, null);

        // One flag decides the layout: editable labels, Hz label and text watchers for continuous
        // scales, or step buttons for the note scale.
        final boolean isContinuous = this.scale.isContinuous();

        final TextView labelHz = dialogView.findViewById(R.id.labelHz);

        final EditText labelLeft  = styleEditText( dialogView.findViewById(R.id.labelLeft), isContinuous);
        final EditText labelRight = styleEditText( dialogView.findViewById(R.id.labelRight), isContinuous);

        final RangeSlider rangeSlider = dialogView.findViewById(R.id.rangeSlider);

        final View leftUpButton   = dialogView.findViewById(R.id.buttonLeftUp);
        final View leftDownButton = dialogView.findViewById(R.id.buttonLeftDown);

        final View rightUpButton   = dialogView.findViewById(R.id.buttonRightUp);
        final View rightDownButton = dialogView.findViewById(R.id.buttonRightDown);

        // Text synchronization
        final Runnable textUpdater = () -> {
            // text updates
            updateLabels(rangeSlider, labelLeft, labelRight);
        };

        // Button enabled states
        final Runnable buttonUpdater = new ButtonStateRunner(
                this,
                rangeSlider,
                leftDownButton,
                leftUpButton,
                rightDownButton,
                rightUpButton
        );

        // Slider setup .....................................................................................
        rangeSlider.setValueFrom(this.scale.getValueFrom());
        // The track range, step and separation come from the scale before the thumbs are placed,
        // so the initial positions are in the scale's own units.
        rangeSlider.setValueTo(this.scale.getValueTo());
        rangeSlider.setStepSize(this.scale.getStepSize());
        rangeSlider.setMinSeparationValue(this.scale.getMinSeparation());


        // Initial thumbs are the starting values converted to positions; on the note scale they
        // are rounded to the nearest semitone.
        rangeSlider.setValues(
                this.scale.toPosition(this.scale.minValue),
                this.scale.toPosition(this.scale.maxValue));


        // Listener installation .......................................................................
        final SliderChangeListener listener = new SliderChangeListener(textUpdater, buttonUpdater);
        // Drags reach the labels and buttons only through this listener, which ignores changes not
        // made by the user, such as setValues calls from the watcher or the step buttons.
        rangeSlider.addOnChangeListener( listener );

        // labels installation ..................................................................................................
        labelLeft.setText(this.scale.format(this.scale.minValue));
        // Labels start from the formatted starting values; on continuous scales this happens
        // before the watcher is added, so it does not move the slider.
        labelRight.setText(this.scale.format(this.scale.maxValue));

        // Buttons installation .....................................................................................
        final View[] stepButtons = {leftUpButton, leftDownButton, rightUpButton, rightDownButton};

        if (isContinuous) {
            // Buttons not applicable, hide all
            for (int i = 0; i < stepButtons.length; i++)
                stepButtons[i].setVisibility(View.GONE);

        } else {
            // Refresh
            buttonUpdater.run();
            // Set listeners
            for (int i = 0; i < stepButtons.length; i++) {

                // The id picks the thumb (right buttons move thumb 1) and the direction (down
                // buttons step -1), so the four listeners differ only in those two values.
                final int    bttnID    = stepButtons[i].getId();
                final int    thumbIndex = getThumbIndex(bttnID);
                final int    direction  = getThumbDirection(bttnID);

                final View.OnClickListener stepListener = new StepClickListener(
                    rangeSlider,
                    thumbIndex,
                    direction,
                    textUpdater,
                    buttonUpdater
                );
                // Listeners share textUpdater and buttonUpdater with the slider listener, so
                // labels and enabled states stay in step whichever control moved a thumb.
                stepButtons[i].setOnClickListener(stepListener);
            }
        }

        // if numeric TextWatchers
        if (isContinuous)
        {
            // One watcher serves both labels and rereads both texts each time, since an edit to
            // either end changes the pair.
            final TextWatcher watcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    float v1;
                    float v2;

                    try {
                        final String textLeft  = labelLeft.getText().toString();
                        final String textRight = labelRight.getText().toString();

                        v1 = Float.parseFloat(textLeft);
                        v2 = Float.parseFloat(textRight);

                    } catch (NumberFormatException ignored) {
                        // An empty or partly typed number such as "-" or "." fails to parse, and
                        // the slider stays as it is until both labels parse.
                        return;
                    }

                    // Typed values are converted to positions and clamped to the track ends, so
                    // with linear limits 20 and 20000 a typed 10 lands at position 0.
                    float p1 = Math.max(0.0f, scale.toPosition(v1));
                    float p2 = Math.min(1.0f, scale.toPosition(v2));

                    // The pair is applied only when the right position is at least the separation
                    // above the left; a reversed pair such as 500 then 100 is ignored and the
                    // slider keeps its last state.
                    if (p2 - p1 >= rangeSlider.getMinSeparation())
                        rangeSlider.setValues(p1, p2);

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // pass
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // pass
                }
            };

            labelLeft.addTextChangedListener(watcher);
            labelRight.addTextChangedListener(watcher);
        }

        // The Hz label is shown only beside the numeric labels of continuous scales.
        labelHz.setVisibility(isContinuous ? View.VISIBLE : View.GONE);
        //....................................................................................................

        // Dialog building

        builder
                .setCancelable(true)
                .setIcon(R.drawable.ic_freq_range)
                .setTitle(R.string.dialog_title_freq_range_editor)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // cancel() rather than dismiss() goes through DialogFragment's onCancel, which
                    // reports ok false to the host.
                    dialog.cancel();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // Anchoring to limits
                            final List<Float> values = rangeSlider.getValues();
                            // Index 0 is the left thumb and 1 the right one, in the order
                            // setValues placed them.
                            final float pv1 = values.get(0);
                            final float pv2 = values.get(1);
                            float v1 = scale.toValue(pv1);
                            float v2 = scale.toValue(pv2);

                            if (isContinuous) {
                                final CharSequence minus = scale.format(scale.minLimit);
                                final CharSequence plus  = scale.format(scale.maxLimit);

                                // A value whose label matches the limit's label is snapped to the
                                // exact limit, so what the user sees as the end of the scale is
                                // reported as that limit: with minLimit 20, a left value of 20.3
                                // formats as 20 and is reported as 20.
                                if (scale.format(v1).equals(minus))  v1 = scale.minLimit;
                                if (scale.format(v2).equals(plus))   v2 = scale.maxLimit;
                            }
                            // The dialog is dismissed before the host is told the chosen range,
                            // always with ok true.
                            dialog.dismiss();
                            scale.notifyChange(true, v1, v2);
                        });
    }
    //.................................................................................................................

    private EditText styleEditText(EditText ed, boolean isContinuous)
    {
        // Labels accept typing only on continuous scales; on the note scale they also lose their
        // background so they read as plain text.
        ed.setEnabled(isContinuous);
        ed.setTextColor(Color.WHITE);
        if (!isContinuous)
            ed.setBackground(null);
        return ed;
    }
    //.................................................................................................................

    private void updateLabels(
                               final RangeSlider rangeSlider,
                               final EditText labelLeft,
                               final EditText labelRight)
    {
        // Reads both thumbs, converts them to values and reformats them; on continuous scales the
        // setText calls also fire the label watcher.
        final List<Float> positions = rangeSlider.getValues();
        final float       minValue  = this.scale.toValue( positions.get(0) );
        final float       maxValue  = this.scale.toValue( positions.get(1) );

        labelLeft.setText(this.scale.format( minValue ));
        labelRight.setText(this.scale.format( maxValue ));
    }
    //.................................................................................................................

    public static void refreshButtons(
                                  final FrequencyRangeDialog dialog,
                                  final RangeSlider rangeSlider,
                                  final View leftDownButton,
                                  final View leftUpButton,
                                  final View rightDownButton,
                                  final View rightUpButton)
    {
        // Static entry point so that ButtonStateRunner, outside this class, can reach the private
        // updateButtons.
        dialog.updateButtons(rangeSlider, leftDownButton, leftUpButton, rightDownButton, rightUpButton);
    }
    //.................................................................................................................

    private void updateButtons(
                                 final RangeSlider rangeSlider,
                                 final View leftDownButton,
                                 final View leftUpButton,
                                 final View rightDownButton,
                                 final View rightUpButton)
    {
        // Works in track units: on the note scale, with step and separation 1 and the track
        // starting at 40, thumbs at 40 and 41 disable left down, left up and right down, leaving
        // right up enabled if 42 is within the track.
        final List<Float> positions = rangeSlider.getValues();

        final float v1 = positions.get(0);    // first limit hold by LHS arrows
        final float v2 = positions.get(1);    // second limit hold by RHS arrows
        final float min = rangeSlider.getValueFrom();
        final float max = rangeSlider.getValueTo();
        final float step = rangeSlider.getStepSize();
        final float sep  = rangeSlider.getMinSeparation();

        // > left down: only while a step keeps the left thumb at or above the absolute min
        setButtonEnabled(leftDownButton, (v1 - step) >= min);
        // > left up: only while a step keeps the min separation from the right thumb
        setButtonEnabled(leftUpButton , (v1 + step) <= (v2 - sep));
        // > right down: only while a step keeps the min separation from the left thumb
        setButtonEnabled(rightDownButton, (v2 - step) >= (v1 + sep) );
        // > right up: only while a step keeps the right thumb at or below the absolute max
        setButtonEnabled(rightUpButton, (v2 + step) <= max);
    }
    //.................................................................................................................

    public static void notifyRangeChanged(
                                           final Runnable textUpdater,
                                           final Runnable buttonUpdater,
                                           final RangeSlider rangeSlider,
                                           final float value,
                                           final boolean isUserTriggered)
    {
        // Public static wrapper so SliderChangeListener can reach the private notifyListeners.
        notifyListeners(
                textUpdater,
                buttonUpdater,
                rangeSlider,
                value,
                isUserTriggered);
    }
    //.................................................................................................................

    private static void notifyListeners (
                                          final Runnable textUpdater,
                                          final Runnable buttonUpdater,
                                          final RangeSlider rangeSlider,
                                          final float value,
                                          final boolean isUserTriggered
    ) {
        // Only react to changes made by the user
        if (isUserTriggered) {
            // Step buttons and the label watcher move thumbs with setValues, so they are filtered
            // out here; the step buttons run both updaters themselves.
            textUpdater.run();
            buttonUpdater.run();
        }
    }
    //.................................................................................................................

    private static void applyStep(
                                   final RangeSlider rangeSlider,
                                   final int thumbIndex,
                                   final int stepDirection,
                                   final Runnable textUpdater,
                                   final Runnable buttonUpdater,
                                   final View button)
    {

        // Moves one thumb by one step in the given direction: with step 1, thumb 1 at 60 and
        // direction -1, it goes to 59.
        final float stepSize = rangeSlider.getStepSize();
        final List<Float> values = rangeSlider.getValues();

        final float oldValue = values.get(thumbIndex);
        final float newValue = oldValue + stepDirection * stepSize;

        // Only the track bounds are checked here; the separation from the other thumb is kept by
        // updateButtons disabling any button whose step would break it.
        if (newValue >= rangeSlider.getValueFrom() && newValue <= rangeSlider.getValueTo()) {
            values.set(thumbIndex, newValue);
            // The changed list goes back through setValues; that call does not count as a user
            // change, so both updaters are run directly below.
            rangeSlider.setValues(values);

            textUpdater.run();
            buttonUpdater.run();
        }

    }
    //.................................................................................................................

    public static void stepThumb(
                                  final RangeSlider rangeSlider,
                                  final int thumbIndex,
                                  final int stepDirection,
                                  final Runnable textUpdater,
                                  final Runnable buttonUpdater,
                                  final View buttonView)
    {
        // Public static wrapper so StepClickListener can reach the private applyStep.
        applyStep(
                rangeSlider,
                thumbIndex,
                stepDirection,
                textUpdater,
                buttonUpdater,
                buttonView);
    }
    //.................................................................................................................

    private int getThumbIndex(int id) {
        // Only the two right buttons map to thumb 1; any other id, including the left buttons,
        // maps to thumb 0.
        return (id == R.id.buttonRightDown || id == R.id.buttonRightUp) ? 1 : 0;
    }
    //.................................................................................................................

    private int getThumbDirection(int id) {
        // Down buttons step by -1 and every other id by +1.
        return (id == R.id.buttonLeftDown || id == R.id.buttonRightDown) ? -1 : 1;
    }

    private void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to 0.25 alpha as well as made unclickable.
        button.setAlpha(enabled ? 1.0f : 0.25f);
    }
    //.................................................................................................................
    /** @noinspection deprecation*/
    @Override @SuppressLint("InflateParams")
    public Dialog onCreateDialog(final Bundle state)
    {
        final FragmentActivity activity = getActivity();
        // The hosting activity has to implement DialogHost, or this cast throws
        // ClassCastException.
        DialogHost host = (DialogHost)activity;

        if (activity == null)
            throw new IllegalStateException("getActivity -> null");

        final AlertDialog.Builder ab = new AlertDialog.Builder( activity );

        // Content is built only when the host calls this factory with a range and options: musical
        // wins over linear, otherwise a logarithmic scale is used, and the builder is filled for
        // that scale.
        host.registerFactory((r, o) -> {
            if (o.musical) {
                this.scale =  new NoteScale( r, o, host );

            } else if (o.linear) {
                this.scale =  new LinearScale( r, host );
            } else
                this.scale =  new LogScale( r, host);

            buildContent( ab );
        });

        return ab.create();
    }
    //.................................................................................................................

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Any cancel, including the Cancel button, reports ok false with the starting values
        // rather than the slider's current positions.
        this.scale.notifyChange( false, this.scale.minValue, this.scale.maxValue);
    }
}
