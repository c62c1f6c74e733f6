/*
 * Provides a compound input for a value bounded by a minimum and maximum, in one of two modes
 * chosen by whether a reference frequency is set. Without a reference frequency, the user types a
 * number and each edit is parsed. With one, the text field is disabled and the up/down buttons
 * step the value by twelfths of an octave relative to the reference. configure sets the whole
 * state for both modes, and the constructor, setRange and state restore all go through it. Typing,
 * button clicks and setValue all pass through setValueInternal, which clamps and snaps the value
 * and notifies the listener only when the value actually changes.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.Locale;

import jp.branotix.nobapp.soundanalyzer.free.R;
import jp.branotix.nobapp.soundanalyzer.PitchFormatter;
import jp.branotix.nobapp.soundanalyzer.Styleable;

public class PitchEditView extends LinearLayoutCompat {

    public interface OnValueChangedListener {
        void onValueChanged(float newValue);
    }

    /**
     * Default listener, so callers never need a null check; configure falls back to it when passed
     * null.
     */
    private static final OnValueChangedListener NO_OP_LISTENER = PitchEditView::noOp;

    private float value = 0f;
    private float minValue = 0f;
    private float maxValue = Float.POSITIVE_INFINITY;
    private String minText = null;
    private String maxText = null;
    /**
     * Null selects typed entry; non-null selects note stepping and anchors the note index scale.
     */
    private Float referenceFreq = null;

    /**
     * Kept so typed mode can restore the background that note mode removes.
     */
    private final Drawable defaultBackground;
    private final View buttonUp;
    private final View buttonDown;
    private final EditText editText;

    private OnValueChangedListener listener = NO_OP_LISTENER;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // NOP
        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString().trim();
            String valueStr = formatValue(value).toString().trim();

            try {
                float parsed;
                // Text equal to the current value's formatting, or to a bound's text, maps back to
                // the exact stored float instead of being parsed. Formatting rounds, so for
                // example a value of 12.4 shows "12", and parsing that text would give 12.0.
                if (input.equals(valueStr)) {
                    parsed = value;
                } else if (input.equals(minText)) {
                    parsed = minValue;
                } else if (input.equals(maxText)) {
                    parsed = maxValue;
                } else {
                    parsed = Float.parseFloat(input);
                }

                // Out-of-range or unparseable input only turns the text gray and keeps the old
                // value. In-range input is applied without rewriting the text, so what the user
                // typed stays as typed.
                if (minValue <= parsed && parsed <= maxValue) {
                    setValueInternal(parsed, false);
                    editText.setTextColor(Color.WHITE);
                } else {
                    editText.setTextColor(Color.GRAY);
                }
            } catch (NumberFormatException e) {
                editText.setTextColor(Color.GRAY);
            }
        }
    };

    /**
     * Non-null only in note mode; it rechecks button enablement against the note bounds captured
     * by configure.
     */
    private Runnable buttonUpdater = null;

    public PitchEditView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PitchEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.pitch_edit_view, this, true);
        setOrientation(VERTICAL);
        setGravity(getGravity() | Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        buttonUp = findViewById(R.id.buttonUp);
        buttonDown = findViewById(R.id.buttonDown);
        editText = findViewById(R.id.editText);
        editText.setGravity(getGravity());

        // Attribute positions: 0 gives IME options, 1 the initial value, 4 the minimum, 3 the
        // maximum and 2 the reference frequency.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.PitchEditView, defStyleAttr, 0);
        editText.setImeOptions(a.getInt(0, 0));
        defaultBackground = editText.getBackground();

        value = a.getFloat(1, value);
        minValue = a.getFloat(4, minValue);
        maxValue = a.getFloat(3, maxValue);
        // NaN marks the attribute as absent, so only a finite value switches the view to note
        // mode.
        float referenceFreq = a.getFloat(2, Float.NaN);
        if (Float.isFinite(referenceFreq)) {
            this.referenceFreq = referenceFreq;
        }

        a.recycle();

        configure(value, minValue, maxValue, this.referenceFreq, null);
    }

    /**
     * Replaces all state at once. The value is stored as given, without clamping or snapping, and
     * the listener is not called.
     */
    public void configure(
            float value,
            float minFreq,
            float maxFreq,
            @Nullable Float referenceFreq,
            @Nullable OnValueChangedListener listener
    ) {
        this.value = value;
        this.minValue = minFreq;
        this.maxValue = maxFreq;
        // These texts let the watcher and setValueInternal map a displayed bound back to the exact
        // bound value.
        this.minText = formatValue(minFreq).toString();
        this.maxText = formatValue(maxFreq).toString();
        this.referenceFreq = referenceFreq;
        this.listener = listener != null ? listener : NO_OP_LISTENER;

        // The text is set while the watcher is not added, so the initial value is not fed back
        // through parsing, and a second call does not add it twice.
        editText.removeTextChangedListener(textWatcher);
        editText.setText(formatValue(value));

        if (this.referenceFreq == null) {
            editText.setEnabled(true);
            // Restores the background that the note-mode branch cleared.
            editText.setBackground(defaultBackground);
            editText.addTextChangedListener(textWatcher);
            buttonUp.setVisibility(GONE);
            buttonDown.setVisibility(GONE);
            buttonUpdater = null;
            buttonUp.setOnClickListener(null);
            buttonDown.setOnClickListener(null);
        } else {
            editText.setEnabled(false);
            editText.setBackground(null);
            editText.setTextColor(Color.WHITE);
            editText.removeTextChangedListener(textWatcher);
            buttonUp.setVisibility(VISIBLE);
            buttonDown.setVisibility(VISIBLE);

            // With referenceFreq 440, minFreq 220 gives index 45 and maxFreq 880 gives 69. The
            // lambda captures both indices for later button updates.
            int minNoteIndex = toNoteIndex(minFreq);
            int maxNoteIndex = toNoteIndex(maxFreq);
            Runnable updateButtons = () -> updateButtonStates(maxNoteIndex, minNoteIndex);
            buttonUpdater = updateButtons;
            updateButtons.run();

            buttonUp.setOnClickListener(v -> stepUp(updateButtons));
            buttonDown.setOnClickListener(v -> stepDown(updateButtons));
        }

    }

    /**
     * Pulls the current value into the new range before reconfiguring; for example, value 50 with
     * range 100..200 becomes 100. This clamping does not call the listener.
     */
    public void setRange(float newMin, float newMax) {
        if (newMin != this.minValue || newMax != this.maxValue) {
            float tentativeValue = (this.value < newMin) ? newMin : this.value;
            float clampedValue = (tentativeValue > newMax) ? newMax : tentativeValue;
            configure(clampedValue, newMin, newMax, referenceFreq, listener);
        }
    }

    private void updateButtonStates(int maxNote, int minNote) {
        // With reference 440 and value 440, center is 57, so up stays enabled while 58 is at most
        // maxNote.
        int center = toNoteIndex(value);
        int upper = center + 1;
        int lower = center - 1;
        setButtonEnabled(buttonUp, upper <= maxNote);
        setButtonEnabled(buttonDown, lower >= minNote);
    }

    private void stepUp(Runnable updater) {
        // One semitone up; from index 57 the new value is referenceFreq times 2^(1/12).
        int noteIndex = toNoteIndex(value) + 1;
        setValueInternal(noteIndexToValue(noteIndex), true);
        // Runs even when clamping leaves the value unchanged, because setValueInternal then skips
        // its own button update.
        updater.run();
    }

    private void stepDown(Runnable updater) {
        int noteIndex = toNoteIndex(value) - 1;
        setValueInternal(noteIndexToValue(noteIndex), true);
        updater.run();
    }

    private static void noOp(float newValue) {
        // NOP
    }

    private void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to a quarter opacity as well as made unclickable.
        button.setAlpha(enabled ? 1.0f : 0.25f);
    }

    private void setValueInternal(float _value, boolean updateText) {
        // Clamps into [minValue, maxValue]; anything at or below the minimum becomes exactly
        // minValue.
        float newValue = (_value <= minValue) ? minValue : Math.min(_value, maxValue);
        if (referenceFreq != null) {
            // Note mode snaps to the nearest semitone's frequency.
            newValue = noteIndexToValue(toNoteIndex(newValue));
        }

        CharSequence formattedText = formatValue(newValue);
        String valueStr = formattedText.toString();
        // A value that displays the same as a bound becomes that bound. For example, with a
        // minimum of 20 in typed mode, 20.3 formats as "20", so the value becomes exactly 20.
        if (minValue != newValue && newValue != maxValue) {
            if (valueStr.equals(minText)) {
                newValue = minValue;
            } else if (valueStr.equals(maxText)) {
                newValue = maxValue;
            }
        }

        // Acting only on real changes also ends the loop started by setText in typed mode: the
        // watcher sees text matching the value's formatting and passes back the same value.
        if (newValue != this.value) {
            this.value = newValue;
            if (updateText) {
                editText.setText(formattedText);
            }
            if (buttonUpdater != null) {
                buttonUpdater.run();
            }
            listener.onValueChanged(newValue);
        }
    }

    // position in octaves; the reference frequency maps to 4.75
    private double toOctaves(float value) {
        // A value equal to the reference gives 4.75, and twice the reference gives 5.75.
        return Math.log(value / referenceFreq) / Math.log(2.0) + 4.0 + 0.75;
    }

    private int toNoteIndex(float value) {
        // Rounds to the nearest twelfth of an octave: the reference gives 57, and twice the
        // reference gives 69.
        return (int) Math.round(toOctaves(value) * 12.0);
    }

    private float octavesToValue(double octaves) {
        // Inverse of toOctaves; for example index 57 gives 57 / 12 = 4.75 and returns
        // referenceFreq exactly.
        return referenceFreq * (float) Math.pow(2.0, octaves - 4.75);
    }

    private float noteIndexToValue(int index) {
        // Inverse of toNoteIndex for whole indices.
        return octavesToValue(index / 12.0);
    }

    private CharSequence formatValue(float _value) {
        if (referenceFreq == null) {
            // Below 9.95 one decimal is shown, otherwise none, so 9.94 shows "9.9" and 9.96 shows
            // "10".
            String fmt = (_value < 9.95) ? "%.1f" : "%.0f";
            return String.format(Locale.US, fmt, _value);
        } else {
            return formatNote(toNoteIndex(_value));
        }
    }

    private CharSequence formatNote(int noteIndex) {
        float xp = 1.2f, alpha = 0.8f, beta = 0.9f;
        // Passes the note's octave position, the index divided by 12, to PitchFormatter.
        return PitchFormatter.format(noteIndex / 12f, xp, alpha, beta, 0f);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // container内の View 階層の状態の復元を処理する
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // container内の View 階層の状態の保存を処理する
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // ビューの状態を記述する Parcelable オブジェクトを作ります
        return new SavedState(super.onSaveInstanceState(), value, minValue, maxValue, referenceFreq);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState. The current listener is kept because
        // listeners are not parcelled.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.configure(ss.value, ss.minValue, ss.maxValue, ss.referenceFreq, listener);
    }

    @Override
    public int getBaseline() {
        // Aligns this view's baseline with the text inside the text field, measured from this
        // view's top.
        return editText.getTop() + editText.getBaseline();
    }

    @Override
    public int getBaselineAlignedChildIndex() {
        return indexOfChild(editText);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // editText is still null if this runs from the superclass constructor, before the field is
        // assigned.
        if ( editText != null ) {
            editText.setGravity(gravity);
        }
    }

    @Override
    public void setHorizontalGravity(int horizontalGravity) {
        super.setHorizontalGravity(horizontalGravity);
        if ( editText != null ) {
            editText.setGravity(horizontalGravity);
        }
    }

    static private class SavedState extends BaseSavedState {
        public final float value;
        public final float minValue;
        public final float maxValue;
        public final Float referenceFreq;

        public SavedState(Parcelable superState, float value, float minValue, float maxValue, @Nullable Float referenceFreq) {
            super(superState);
            this.value = value;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.referenceFreq = referenceFreq;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(value);
            out.writeFloat(minValue);
            out.writeFloat(maxValue);
            // Null is written as NaN, and reading turns any non-finite value back into null.
            out.writeFloat(referenceFreq != null ? referenceFreq : Float.NaN);
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        /**
         * Fields must be read in the same order writeToParcel wrote them.
         */
        public SavedState(Parcel in) {
            super(in);
            value = in.readFloat();
            minValue = in.readFloat();
            maxValue = in.readFloat();
            float _referenceFreq = in.readFloat();
            referenceFreq = Float.isFinite(_referenceFreq) ? _referenceFreq : null;
        }
    }

    public void setValue(float value) {
        // Unlike configure, this clamps, snaps, rewrites the text and notifies the listener on a
        // change.
        setValueInternal(value, true);
    }

    public float getValue() { return value; }
}
