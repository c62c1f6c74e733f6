/*
 * Drives the analyzer screen: it ties the spectrum, waterfall and waveform views to an audio
 * analyzer, gates startup, and keeps view state. Startup waits on an observable set of three steps
 * (tips finished, record permission granted, session active); analysis starts once all three are
 * present and stops when an item is removed. startAnalysis builds an AudioAnalyzer from a cached
 * AudioSourceFactory sized by chooseSampleRate, and its listener pushes each chunk into the views.
 * ViewRefs holds the widgets and text formatting; AnalyzerViewManager owns the SpectrumView list
 * and answers getters from the selected view. Bundle state covers recreation, a separate
 * preferences file covers pause and resume.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.freqrange.FrequencyRangeDialog;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;

import spectrum.WindowFunction;

import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import util.ArrayStats;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.branotix.nobapp.soundanalyzer.free.R;
import jp.branotix.nobapp.soundanalyzer.view.CountDownTimerView;
import jp.branotix.nobapp.soundanalyzer.view.DecibelRangeIndicatorView;
import jp.branotix.nobapp.soundanalyzer.view.WaterfallView;
import jp.branotix.nobapp.soundanalyzer.view.WaveformView;
import jp.branotix.nobapp.soundanalyzer.view.resizeable.ResizeableLinearLayout;

/**
 * Subclasses must supply isRecording. The class is also the app-preferences change listener
 * (registered at the end of setupListeners, unregistered in onDestroy) and the host that the
 * frequency range dialog calls back through registerFactory and onRangeSelected.
 */
public abstract class MainActivityBase extends SessionActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        FrequencyRangeDialog.DialogHost
{

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * showToastText can be called from any thread and still create and show toasts there.
     */
    final Handler uiHandler = new Handler(Looper.myLooper());

    /**
     * Assigned in onCreate right after setContentView, because ViewRefs looks every widget up by
     * id; any method that touches views before that point would fail on null.
     */
    ViewRefs views;

    /**
     * Created in onCreate; onRequestPermissionsResult forwards each result to it so its pending
     * callback can run.
     */
    PermissionHelper permissionHelper;

    // Task startup and shutdown

    private enum StartupStep { WelcomeMessageDone, PermissionGranted, ShouldStartAnalysis }
    /**
     * Holds the startup steps reached so far. The listener installed in onCreate reacts to each
     * add and remove, so the order in which the steps arrive does not matter; analysis starts on
     * whichever add completes the set.
     */
    private final ObservableSet<StartupStep> startupState = new ObservableSet<>();


    /**
     * Non-null only between a successful construction in startAnalysis and stopAnalysis or
     * onDestroy; callers test both for null and for isRunning before treating analysis as active.
     */
    private AudioAnalyzer audioAnalyzer = null;
    /**
     * Cached result of the audio source lookup; getAudioSourceConfig reuses it, and
     * resolveAudioSource(true) replaces it with a fresh lookup.
     */
    private AudioUtils.ParamSet audioSourceConfig = null;

    /**
     * Built lazily by startAnalysis and reused across starts; restartAnalysisIfNeeded sets it back
     * to null so the next start builds one with the newly chosen sample rate and chunk size.
     */
    private AudioSourceFactory audioRecorder = null;

    /**
     * The quoted prefix is copied literally and the rest is a timestamp; Locale.US keeps the
     * digits ASCII whatever the device language.
     */
    @SuppressLint("SimpleDateFormat")
    final SimpleDateFormat fileNameFormat = new SimpleDateFormat("'SoundAnalyzer'_yyyy-MM-dd_HH-mm-ss", Locale.US);

    /**
     * Runs the delayed thumbnail task. onDestroy cancels it and sets it to null, which is why
     * showScreenshotThumbnail returns early once the activity is destroyed.
     */
    private Timer timer = new Timer();
    /**
     * The pending thumbnail task, kept so cancelThumbnailTimer can cancel it before a new one is
     * scheduled or the thumbnail is hidden by hand.
     */
    TimerTask thumbnailTask = null;
    /**
     * Null means orientation has not been read yet; see isLandscape.
     */
    private Boolean landscape = null;

    /**
     * Timestamp in nanoseconds from System.nanoTime; 0 means no timestamp has been taken, which
     * shouldThrottle treats as allowed.
     */
    private long lastClickTime = 0;

    /**
     * Holds at most one toast at a time, and its monitor serializes the cancel-and-replace step in
     * showToastText.
     */
    private final ValueWrapper<Toast> toastHolder = new ValueWrapper<>(null);

    /**
     * Dialogs shown through showDialog are tracked here so onDestroy can dismiss them all in one
     * call.
     */
    private final DialogTracker dialogHolder = new DialogTracker();


    /**
     * Called from onRestoreInstanceState with the Bundle written by saveViewState; a null Bundle
     * leaves the views as they are.
     */
    private void restoreViewState(Bundle bundle) {
        if (bundle == null) return;

        final boolean lockView = bundle.getBoolean("lockView", false);
        views.analyzerViews.setScrollLock(lockView);
        updateLockButton();

        final float minFreq = getMinFreq(), maxFreq = getMaxFreq();
        final float minFreqSetting = bundle.getFloat("minFreqSetting", minFreq);
        final float maxFreqSetting = bundle.getFloat("maxFreqSetting", maxFreq);
        // The saved frequency and zoom window only make sense for the same min and max frequency
        // settings. If either setting changed while the activity was gone (say max went from 8000
        // to 16000), the saved window is skipped and the views keep their defaults.
        if (minFreqSetting == minFreq && maxFreqSetting == maxFreq) {
            final float left = bundle.getFloat("freqLeft");
            final float right = bundle.getFloat("freqRight");
            views.analyzerViews.setFreqRange(left, right);
            final float top = bundle.getFloat("zoomTop");
            final float bottom = bundle.getFloat("zoomBottom");
            // Zoom is applied only when both saved values are numbers, so a NaN from either view
            // getter never reaches setZoomRange.
            if (!Float.isNaN(top) && !Float.isNaN(bottom))
                views.analyzerViews.setZoomRange(top, bottom);
        }

        // Bundle.getFloat yields 0 for a missing key, so the positive check skips an absent window
        // time instead of setting a zero-length window.
        final float windowTime = bundle.getFloat("waveformTime");
        if (windowTime > 0) views.waveformView.setWindowTimeMillis(windowTime);

        final String colorMapName = bundle.getString("waterfallColor");
        if (colorMapName != null)
            views.waterfallView.setColorMap(WaterfallView.ColorMap.fromName(colorMapName));
    }

    /**
     * Reads the state persistViewState wrote. Every read uses the view's current value as the
     * default, so a missing key leaves that part of the view unchanged. Called from onResume and
     * from applyPreferences at startup, each time only when the save-state preference is on.
     */
    private void loadViewState() {
        final SharedPreferences prefs = getViewStatePrefs();

        final boolean lockView = 
                prefs.getBoolean(getString(R.string.pref_key_state_lock_view), views.analyzerViews.isScrollLocked());
        views.analyzerViews.setScrollLock(lockView);
        updateLockButton();

        final float left =
                prefs.getFloat(getString(R.string.pref_key_state_freq_left), views.analyzerViews.getFreqLeft());
        final float right =
                prefs.getFloat(getString(R.string.pref_key_state_freq_right), views.analyzerViews.getFreqRight());
        final float top =
                prefs.getFloat(getString(R.string.pref_key_state_zoom_top), views.analyzerViews.getZoomTop());
        final float bottom =
                prefs.getFloat(getString(R.string.pref_key_state_zoom_bottom), views.analyzerViews.getZoomBottom());

        // Frequency range is applied unconditionally, while zoom is guarded by the NaN check
        // below.
        views.analyzerViews.setFreqRange(left, right);
        if (!Float.isNaN(top) && !Float.isNaN(bottom))
            views.analyzerViews.setZoomRange(top, bottom);

        final String waterfallColorMap =
                prefs.getString(getString(R.string.pref_key_state_waterfall_color), null);
        views.waterfallView.setColorMap(WaterfallView.ColorMap.fromName(waterfallColorMap));

        final float waterfallShift =
                prefs.getFloat(getString(R.string.pref_key_state_waterfall_shift), 0);
        views.waterfallView.getDecibelRange().setShift(waterfallShift);

        final float waveformTime =
                prefs.getFloat(getString(R.string.pref_key_state_waveform_time),
                        views.waveformView.getWindowTimeMillis());
        views.waveformView.setWindowTimeMillis(waveformTime);

        // Pane sizes are stored under separate portrait and landscape keys, so each orientation
        // keeps its own split.
        final ResizeableLinearLayout layout = views.resizerLayout;
        final String waterfallKey =
                getString(selectByOrientation(R.string.pref_key_state_waterfall_view_size,
                        R.string.pref_key_state_waterfall_view_size_landscape));
        final String waveformKey =
                getString(selectByOrientation(R.string.pref_key_state_waveform_view_size,
                        R.string.pref_key_state_waveform_view_size_landscape));
        final float waterfallViewWeight = prefs.getFloat(waterfallKey, layout.getWeight(views.waterfallContainer));
        final int waveformViewSize = prefs.getInt(waveformKey, layout.getLayoutSize(views.waveformView));
        // Only positive stored values are applied, so a zero or negative weight or size never
        // collapses a pane.
        if (waterfallViewWeight > 0)
            layout.setWeight(views.waterfallContainer, waterfallViewWeight);
        if (waveformViewSize > 0)
            layout.setLayoutSize(views.waveformView, waveformViewSize);
    }

    // Bundle save/restore during rotation etc.
    private void saveViewState(Bundle bundle) {
        // The min and max frequency settings are saved next to the window so restoreViewState can
        // tell whether the stored window still matches the current settings.
        bundle.putFloat("minFreqSetting", getMinFreq());
        bundle.putFloat("maxFreqSetting", getMaxFreq());

        // Save current state
        bundle.putBoolean("lockView", views.analyzerViews.isScrollLocked());
        bundle.putFloat("freqLeft", views.analyzerViews.getFreqLeft());
        bundle.putFloat("freqRight", views.analyzerViews.getFreqRight());
        bundle.putFloat("zoomTop", views.analyzerViews.getZoomTop());
        bundle.putFloat("zoomBottom", views.analyzerViews.getZoomBottom());

        // Save current view state
        bundle.putInt("viewCount", views.analyzerViews.getViewCount());
        bundle.putInt("viewIndex", views.analyzerViews.selectedIndex());

        bundle.putFloat("waveformTime", views.waveformView.getWindowTimeMillis());

        bundle.putString("waterfallColor", views.waterfallView.getColorMap().name);
    }

    // Preferences save/restore during Activity lifecycle
    private void persistViewState() {
        // Called from onPause whatever the save-state preference is; that preference only decides
        // whether loadViewState reads the values back. Writes go to the separate view-state file,
        // not the app preferences, so they do not fire onSharedPreferenceChanged.
        final SharedPreferences prefs = getViewStatePrefs();

        // Same orientation-dependent keys that loadViewState reads, so each orientation saves and
        // restores its own layout sizes.
        final String waterfallViewSizeKey =
                getString(selectByOrientation(R.string.pref_key_state_waterfall_view_size,
                        R.string.pref_key_state_waterfall_view_size_landscape));
        final String waveformViewSizeKey =
                getString(selectByOrientation(R.string.pref_key_state_waveform_view_size,
                        R.string.pref_key_state_waveform_view_size_landscape));

        prefs.edit()
                .putBoolean(getString(R.string.pref_key_state_lock_view), views.analyzerViews.isScrollLocked())

                // Freq range
                .putFloat(getString(R.string.pref_key_state_freq_left), views.analyzerViews.getFreqLeft())
                .putFloat(getString(R.string.pref_key_state_freq_right), views.analyzerViews.getFreqRight())
                .putFloat(getString(R.string.pref_key_state_zoom_top), views.analyzerViews.getZoomTop())
                .putFloat(getString(R.string.pref_key_state_zoom_bottom), views.analyzerViews.getZoomBottom())

                .putInt(getString(R.string.pref_key_state_view_count), views.analyzerViews.getViewCount())

                // Waterfall and waveform
                .putString(getString(R.string.pref_key_state_waterfall_color), views.waterfallView.getColorMap().name)
                .putFloat(getString(R.string.pref_key_state_waterfall_shift), views.waterfallView.getDecibelRange().getShift())
                .putFloat(getString(R.string.pref_key_state_waveform_time), views.waveformView.getWindowTimeMillis())

                // Layout
                .putFloat(waterfallViewSizeKey, views.resizerLayout.getWeight(views.waterfallContainer))
                .putInt(waveformViewSizeKey, views.resizerLayout.getLayoutSize(views.waveformView))
                .apply();
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the view keeps its place in the layout. For views
     * in buttonArray the auto-hider is pinned while the view is hidden and unpinned once it is
     * visible.
     */
    private void setViewVisible(View view, boolean visible) {
        if (ArrayStats.contains(views.buttonArray, view))
            views.autoHideController.setPinned(view, !visible);
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        // Skipping an unchanged visibility avoids a needless layout pass, which matters when this
        // runs inside a delayed transition.
        if (view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    /**
     * Shown through showDialog so onDestroy dismisses it; the icon is tinted before the builder
     * takes it.
     */
    private void showErrorDialog(int title, int message) {
        final Drawable icon = AppCompatResources.getDrawable(this, android.R.drawable.ic_dialog_alert);
        if (icon != null)
            icon.setColorFilter(new PorterDuffColorFilter(0xffffbb00, PorterDuff.Mode.SRC_IN));
        final AlertDialog dialog =
                new AlertDialog.Builder(this, R.style.AnalyzerAppTheme)
                        .setIcon(icon)
                        .setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
        showDialog(dialog);
    }

    /**
     * Uses the cached orientation from isLandscape, so the choice stays fixed for the life of this
     * activity instance.
     */
    private <T> T selectByOrientation(T portrait, T landscape) {
        return isLandscape() ? landscape : portrait;
    }

    /**
     * Pauses a running session while the picker is open and resumes it only when it was running
     * before, via the dismiss listener, which fires for OK, Cancel and back alike.
     */
    private void showConcertPitchDialog() {
        final boolean active = getSessionState() == SessionActivity.SessionState.ACTIVE;
        if (active) stopSession("Concert pitch dialog");
        @SuppressLint("InflateParams")
        final View content = View.inflate(this, R.layout.number_picker_view, null);
        final NumberPicker numberPicker = content.findViewById(R.id.numberPicker);
        // Wrapping is turned off so the list stops at both ends.
        numberPicker.setWrapSelectorWheel(false);
        final int minPitch = 410;
        final int maxPitch = 470;
        numberPicker.setMinValue(0);
        // Picker indices run 0 to 60 and map to pitches in reverse, so index 0 is 470 Hz at the
        // top and index 60 is 410 Hz.
        numberPicker.setMaxValue(maxPitch - minPitch);
        final String[] values = new String[maxPitch - minPitch + 1];
        for (int index = 0; index <= maxPitch - minPitch; ++index) {
            // Entry for index i is maxPitch minus i, so the list descends; the 440 Hz entry at
            // index 30 gets the default label appended.
            final int pitch = maxPitch - index;
            values[index] = getString(R.string.pref_format_pitch_of_A4, pitch);
            if (pitch == 440)
                values[index] += " " + getString(R.string.label_default);
        }
        numberPicker.setDisplayedValues(values);
        // Converts the stored pitch to an index: the default 440 becomes 470 - 440 = 30. A stored
        // pitch outside 410..470 would give an index outside the picker range.
        numberPicker.setValue(maxPitch - getPrefInt(R.string.pref_key_pitch_of_A4, 440));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pref_title_pitch_of_A4)).setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Inverse of the mapping above: index 25 is saved as 470 - 25 = 445.
                        final int newValue = maxPitch - numberPicker.getValue();
                        getAppPrefs().edit()
                                .putInt(getString(R.string.pref_key_pitch_of_A4), newValue)
                                .apply();
                        views.concertPitchButton.setText(getString(R.string.format_concert_pitch_button, newValue));
                        // Button and range text are updated here; the preference write itself also
                        // reaches onSharedPreferenceChanged and so re-runs applyPreferences.
                        views.updateFreqRangeText();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (active) startSession("Concert pitch dialog");
                    }
                })
                .show();
    }

    /**
     * Returns true only when a countdown was running and has been cancelled; the screenshot click
     * uses that to decide between cancelling and capturing.
     */
    @SuppressWarnings("UnusedReturnValue")
    private synchronized boolean cancelCountdown() {
        if (views.countDownView.isRunning()) {
            views.countDownView.cancel();
            return true;
        }
        return false;
    }

    @SuppressWarnings("SameParameterValue")
    private void showDialog(Dialog dialog) {
        dialogHolder.showDialog(dialog);
    }

    /**
     * Synchronized with showScreenshotThumbnail so a new task never races the cancel of the
     * previous one.
     */
    private synchronized void cancelThumbnailTimer() {
        if (thumbnailTask != null) {
            thumbnailTask.cancel();
            thumbnailTask = null;
        }
    }

    private void showHelp() {
        showHelpOverlay(null);
    }

    /**
     * Returns true when no timestamp exists yet or at least 100,000,000 ns (100 ms) have passed
     * since the last one. With save true the current time becomes the new timestamp. Example:
     * onResume stamps time t; a stop tap at t + 50 ms returns false and is ignored, a tap at t +
     * 150 ms returns true.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean shouldThrottle(boolean save) {
        final long now = System.nanoTime();
        final boolean result = lastClickTime == 0 || now - lastClickTime >= 100000000L;
        if (save)
            lastClickTime = now;
        return result;
    }

    /**
     * onHidden is run after the overlay closes and the views it pinned are released; pass null
     * when nothing needs to follow.
     */
    private void showHelpOverlay(final Runnable onHidden) {
        final ViewGroup root = views.contentRoot;

        final AppCompatImageButton close = new AppCompatImageButton(new ContextThemeWrapper(this, R.style.HelpCloseButtonStyle), null, 0);
        close.setImageResource(R.drawable.ic_close);
        // The close button is attached as an extra tip in the top-right corner; tapping it
        // dismisses the current overlay with animation.
        close.setOnClickListener(MainActivityBase::dismissHelp);

        // Each tip is anchored to a live widget, so the views must already be laid out; offsets
        // are passed only for the first two tips.
        HelpTips.create(this, root)
                .addTip(views.analyzerContainer, HelpTips.Side.Center, 50, -20, R.string.help_tip_tap_to_start)
                .addTip(views.scaleSwitch, HelpTips.Side.Top, 0, -30, R.string.help_tip_scale_switch)
                .addTipAt(views.concertPitchButton, HelpTips.Side.Top, R.string.help_tip_concert_pitch_button)
                .addTipAt(views.screenshotButton, HelpTips.Side.Bottom, R.string.help_tip_screenshot_button)
                .addTipAt(views.startStopButton, HelpTips.Side.Top, R.string.help_tip_toggle_button)
                .addTipAt(views.zoomOutButton, HelpTips.Side.Bottom, R.string.help_tip_zoom_out_button)
                .addTipAt(views.viewLockButton, HelpTips.Side.Top, R.string.help_tip_view_lock_button)
                .addTipAt(views.waterfallView, HelpTips.Side.Center, R.string.help_tip_waterfall_view)
                .addTipAt(views.waveformView, HelpTips.Side.Center, R.string.help_tip_waveform_view)
                .addTipAt(views.waterfallColorToggle, HelpTips.Side.Top, R.string.help_tip_waterfall_color_map_button)
                .attachTip(close, 1.0f, 0.0f, 0, 0)
                .show(new HelpTips.OverlayListener() {
                    // Records every view the overlay reported as shown, so onHidden can unpin
                    // exactly those and no others.
                    private final List<View> shownViews = new ArrayList<>();

                    @Override
                    public void onHidden() {
                        for (final View view : shownViews)
                            views.autoHideController.setPinned(view, false);
                        if (onHidden != null) onHidden.run();
                    }

                    // The parameter named views shadows the activity field, hence the explicit
                    // MainActivityBase.this.views to reach the auto-hider. Pinning keeps the shown
                    // widgets from being auto-hidden while their tips point at them.
                    @Override
                    public void onShown(List<View> views) {
                        shownViews.addAll(views);
                        for (final View view : views)
                            MainActivityBase.this.views.autoHideController.setPinned(view, true);
                    }
                });
    }

    private void dismissDialogs() {
        dialogHolder.dismissAll();
    }

    /**
     * fromUser is false when the hint was skipped because it had been suppressed earlier, and true
     * when the dialog was shown and then dismissed.
     */
    interface HintDismissListener {
        void onHintDismissed(boolean fromUser);
    }

    /**
     * pref names a flag in the separate hint preferences file; once it is true the hint never
     * shows again and only the listener runs.
     */
    final void showHintDialog(final String pref, int message, boolean noCheckBox,
                        final HintDismissListener dismissListener)
    {
        final SharedPreferences prefs = getHintPrefs();
        if (prefs.getBoolean(pref, false)) {
            if (dismissListener != null)
                dismissListener.onHintDismissed(false);
            return;
        }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_hint)
                        .setTitle(R.string.dialog_title_hint)
                        .setMessage(message);
        // The don't-show-again view is added only when noCheckBox is false.
        if (!noCheckBox) {
            // Without this view the dialog has no checkbox.
            builder.setView(R.layout.dont_show_hint_again);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final CompoundButton dontShowCheck =
                        ((AlertDialog) dialog).findViewById(R.id.checkNeverShowHint);
                // With no checkbox the lookup returns null, so OK alone suppresses the hint for
                // good; with the checkbox, only a checked box does.
                if (dontShowCheck == null || dontShowCheck.isChecked())
                    prefs.edit().putBoolean(pref, true).apply();
            }
        });

        // Every dismissal of the shown dialog reports fromUser as true, including one caused by
        // dismissDialogs in onDestroy.
        if (dismissListener != null)
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissListener.onHintDismissed(true);
                }
            });

        final AlertDialog dialog = builder.create();
        showDialog(dialog);
    }

    /**
     * Returns null and shows an error dialog when no supported sample rate exists for the current
     * source; startAnalysis then gives up.
     */
    private AudioSourceFactory createAudioRecorder() {

        final AudioUtils.ParamSet param = getAudioSourceConfig();
        final AnalysisConfig config = chooseSampleRate(param, getMaxFreq(), getMinFreq(), getRefreshRate());

        if (config == null) {
            Log.i(getPackageName(), "No sample rate available for audio source " + param.audioSource);
            showErrorDialog(R.string.alert_title_error, R.string.alert_message_mic_may_be_disabled);
            return null;
        }

        return AudioSourceFactory.create(
                param.audioSource, config.sampleRate, param.channelConfig, param.encoding, config.chunkSize);
    }

    /**
     * Works on a mutated copy of the icon, so restoring full opacity here leaves the dimmed icon
     * set by tintMenuItem in the menu untouched.
     */
    private void openSettingsItem(final MenuItem menuItem) {
        Drawable icon = menuItem.getIcon();
        if (icon != null) {
            //noinspection ConstantConditions
            icon = icon.getConstantState().newDrawable().mutate();
            icon.setAlpha(0xff);
        }
        SettingsActivity.showUpgradeDialog(this, menuItem.getTitle().toString(), icon);
    }

    /**
     * Produces a square rounded thumbnail of thumbnail_size pixels: a centre-cropped copy of the
     * image, lightened, with a white border, whose corners are then cut away.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"RestrictedApi", "PrivateResource"})
    final Drawable createThumbnail(final Bitmap imageBitmap) {
        final int dstSize = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
        final int srcWidth = imageBitmap.getWidth(), srcHeight = imageBitmap.getHeight();

        final Bitmap bitmap = Bitmap.createBitmap(dstSize, dstSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Scale the image to fill the thumbnail
        final Matrix matrix = new Matrix();
        // Uses the larger ratio so the image covers the square. Example: size 100 and a 400x200
        // source give max(0.25, 0.5) = 0.5, so the image is drawn at 200x100.
        final float scale = Math.max(dstSize / (float)srcWidth, dstSize / (float)srcHeight);
        matrix.setScale(scale, scale);
        // Centres the overflowing side. In that example offsetX is (100 - 200) / 2 = -50 and
        // offsetY is 0, so 50 pixels are cropped from each side. A square source needs no offset.
        final float offsetX = srcWidth > srcHeight ? (dstSize - srcWidth * scale) / 2 : 0;
        final float offsetY = srcHeight > srcWidth ? (dstSize - srcHeight * scale) / 2 : 0;
        matrix.postTranslate(offsetX, offsetY);
        canvas.drawBitmap(imageBitmap, matrix, null);

        // Lighten the image slightly
        canvas.drawColor(0x20ffffff);

        final float density = getResources().getDisplayMetrics().density;
        final float cornerRadius = getResources().getDimension(R.dimen.thumbnail_corner_radius);

        // Draw the boundary
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // One density-independent pixel wide; the rectangle below is inset by half that width so
        // the whole stroke stays inside the bitmap.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        canvas.drawRoundRect(new RectF(density / 2, density / 2,
                dstSize - density / 2, dstSize - density / 2), cornerRadius, cornerRadius, paint);

        // An opaque white rounded rectangle the same size as the thumbnail, drawn with the same
        // corner radius as the border.
        final Bitmap roundedMask = Bitmap.createBitmap(dstSize, dstSize, Bitmap.Config.ARGB_8888);
        final Canvas maskCanvas = new Canvas(roundedMask);
        final Paint maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0xffffffff);
        maskCanvas.drawRoundRect(new RectF(0, 0, dstSize, dstSize),
                cornerRadius, cornerRadius, maskPaint);

        // Cut the corners with the rounded mask
        final Paint paint2 = new Paint();
        paint2.setFilterBitmap(false);
        // DST_IN keeps the thumbnail pixels only where the mask is opaque, turning the corners
        // outside the rounded rectangle transparent.
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(roundedMask, 0, 0, paint2);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Start recording and analyzing
     * @return true if recording was successful
     */
    private boolean startAnalysis() {
        // Steps run in order and each failure returns false: audio source lookup, cached or new
        // recorder, a source from it, starting the source, then building and starting the
        // analyzer. Only after all of them are the views resumed and the screen kept on.
        traceArgs();

        // A running analyzer counts as success, so a second start request does not create another
        // one.
        if (audioAnalyzer != null && audioAnalyzer.isRunning()) {
            Log.i(getPackageName(), "Analysis already running");
            return true;
        }

        if (getAudioSourceConfig() == null) {
            Log.i(getPackageName(), "No valid audio source");
            showErrorDialog(R.string.alert_title_error, R.string.alert_message_no_valid_audio_source);
            return false;
        }

        // The recorder is reused between starts; restartAnalysisIfNeeded clears it when the source
        // or rate changes.
        if (audioRecorder == null) {
            audioRecorder = createAudioRecorder();
            if (audioRecorder == null) return false;
        }

        final AudioSource source;
        // A runtime failure while creating the source is recorded and reported as a failed start,
        // which the startup listener turns into a stopped session.
        try {
            source = audioRecorder.createSource();
        }
        catch (RuntimeException ex) {
            CrashLogger.recordException(ex);
            return false;
        }

        if (!source.start()) {
            return false;
        }

        final float freqMin = getMinFreq();
        final float refreshRate = getRefreshRate();

        // The rate actually delivered by the source is captured once and used for every waveform
        // push below.
        final int sampleRate = source.getSampleRate();
        audioAnalyzer = new AudioAnalyzer(source, freqMin, refreshRate, new AudioAnalyzer.AnalysisListener() {

            // One meter per analyzer run, fed on each chunk to get the displayed refresh rate and
            // a stability value used as the low-frame-rate indicator's alpha.
            private final FrequencyMeter frequencyMeter =
                    new FrequencyMeter((int)Math.ceil(refreshRate), 0.25f, refreshRate);

            @Override
            public void onDroppedSamples(float[] samples) {
                views.waveformView.pushSamples(samples, sampleRate);
            }

            @Override
            public void onChunk(final float[] points, float[] waveform) {
                // Only the selected spectrum view receives data; the waterfall and waveform views
                // get every chunk.
                views.analyzerViews.pushSpectrum(points);
                views.waterfallView.pushSpectrum(points);
                views.waveformView.pushSamples(waveform, sampleRate);

                final float rate = frequencyMeter.update();
                showRefreshRate(rate);
                views.lowFrameRateView.setAlpha(frequencyMeter.getStability());
            }

            @Override
            public void onFinished(AudioAnalyzer.AnalyzerException ex) {
                // Interrupted: the session is left as is and no dialog appears. Unknown error: the
                // session stops with no dialog. Out of memory: the session stops, the error is
                // recorded and a dialog shown. Any other case: the session stops and a general
                // error dialog is shown.
                final boolean interrupted =
                        ex instanceof AudioAnalyzer.AnalyzerException.AnalyzerInterruptedException;
                if (!interrupted)
                    stopSession("AudioAnalyzer.onEndAnalysis");

                refreshControls();
                if (ex instanceof AudioAnalyzer.AnalyzerException.AnalyzerUnknownException) {
                    return;
                }
                if (interrupted) return;

                if (ex instanceof AudioAnalyzer.AnalyzerException.OutOfMemoryException) {
                    CrashLogger.recordException(ex);
                    showErrorDialog(R.string.alert_title_out_of_memory, R.string.err_msg_out_of_memory);
                } else {
                    showErrorDialog(R.string.alert_title_error, R.string.err_msg_analysis_stopped);
                }
                ex.printStackTrace();
            }
        });

        // Spectrum views are set to the analyzer's real sample rate, refresh rate and window
        // before the first chunk can arrive.
        views.analyzerViews.applyAnalyzer(audioAnalyzer);
        // The waterfall starts a new frame count for this run.
        views.waterfallView.resetFrameCount();

        // If start fails here the analyzer stays assigned but not running, so isRunning checks
        // still see analysis as stopped.
        try {
            audioAnalyzer.start();
        } catch (AudioAnalyzer.AnalyzerException.NotInitializedException ex) {
            ex.printStackTrace();
            return false;
        }

        // Only now does the selected view leave its paused state; stopAnalysis pauses it again.
        views.analyzerViews.resumeSelected();

        // Only sets the flag if the keep-active preference allows it; see setKeepScreenOn.
        setKeepScreenOn(true);

        refreshControls();
        return true;
    }

    /**
     * Stop recording and analyzing
     */
    private void stopAnalysis() {
        // Stop comes before release, and the field is cleared so later isRunning checks read
        // stopped. Safe to call when nothing runs; the view is still paused and the screen flag
        // cleared.
        traceArgs();

        if (audioAnalyzer != null) {
            audioAnalyzer.stop();
            audioAnalyzer.release();
            audioAnalyzer = null;
        }

        views.analyzerViews.pauseSelected();

        setKeepScreenOn(false);
    }

    /**
     * onFinished is handed to the scheduler; onCreate passes a runnable that adds the welcome
     * step, so the permission request and analysis start wait until it runs.
     */
    private void showNewFeatureTips(final Runnable onFinished)
    {
        final TipScheduler scheduler = new TipScheduler(this, getAppPrefs());

        // Each tip is registered under the numeric key in its first argument; the custom tip
        // points at the lock button with its OK button pivoted near the lower right.
        scheduler.addCustomTip(1_10_00_00,
                createHelpStep(views.viewLockButton, HelpTips.Side.Bottom, null,
                R.string.new_feature_1_10_viewLockButton, new float[] { 0.9f, 0.85f }, null));

        // Preference tips name both the portrait and landscape keys of the view they introduce.
        scheduler.addPreferenceTip(1_11_00_00, R.string.new_feature_1_11_waveformView,
                new int [] { R.string.pref_key_waveform_view, R.string.pref_key_waveform_view_landscape },
                true, false, true);

        scheduler.addNewFeaturesTip(1_12_00_00, R.string.new_feature_1_12_resizer);

        scheduler.addPreferenceTip(1_12_00_00, R.string.new_feature_1_12_waterfallView,
                new int [] { R.string.pref_key_waterfall_view, R.string.pref_key_waterfall_view_landscape },
                true, false, true);

        // Starts showing whichever registered tips apply and runs onFinished when the scheduler is
        // done.
        scheduler.showNext(onFinished, 0, 0);
    }

    /**
     * Returns early once the activity is destroyed, since onDestroy has cancelled and cleared the
     * timer used below. Any pending hide task is cancelled first, so every new thumbnail gets a
     * full 5000 ms.
     */
    final synchronized void showScreenshotThumbnail(Drawable drawable, final Uri uri) {
        if (isDestroyed()) return;

        cancelThumbnailTimer();
        views.screenshotThumbnail.setImageDrawable(drawable);

        // Show with animation
        final ViewGroup rootLayout = (ViewGroup)views.screenshotThumbnail.getParent();
        // The transition animates the change of visibility that follows in the same frame.
        TransitionManager.beginDelayedTransition(rootLayout);

        views.screenshotThumbnail.setVisibility(View.VISIBLE);

        views.screenshotThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // Grants the viewer read access to the content URI; without the flag an external
                // app could not open it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    MainActivityBase.this.startActivity(intent);
                    // Hidden only when a viewer started; with no viewer a toast appears and the
                    // thumbnail stays until the timer hides it.
                    hidePictureThumbnail();
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    showToast(R.string.message_no_image_viewer_found, Toast.LENGTH_SHORT);
                }
            }
        });

        // The task object is kept in thumbnailTask so cancelThumbnailTimer can cancel it before it
        // runs.
        thumbnailTask = new DelayedTask(this);
        timer.schedule(thumbnailTask, 5000);
    }

    /**
     * Requests a state change from SessionActivity; analysis itself starts later through
     * onSessionActive and the startup set.
     */
    private void startSession(String why) {
        Log.i("MainActivityBase", String.format("startSession(%s) --->>>", why));
        requestStart();
    }

    /**
     * Counterpart of startSession; onSessionInactive removes the startup step and that removal
     * stops analysis.
     */
    private void stopSession(String why) {
        Log.i("MainActivityBase", String.format("stopSession(%s) <<<---", why));
        requestStop();
    }

    private AudioUtils.ParamSet getAudioSourceConfig() {
        return resolveAudioSource(false);
    }

    /**
     * With tryNext false the cached parameters are returned when present; with true a new lookup
     * always runs and replaces the cache, even with null.
     */
    private AudioUtils.ParamSet resolveAudioSource(boolean tryNext) {
        if (audioSourceConfig == null || tryNext) {
            final String spec = getString(R.string.pref_default_audio_source);
            audioSourceConfig = AudioUtils.findAvailableParams(resolveSourceId(spec));
        }
        return audioSourceConfig;
    }

    /**
     * Maps any spec to source id 0, so the default-source string has no effect on the lookup.
     */
    private int resolveSourceId(String spec) {
        return 0;
    }

    /**
     * Each call starts a new screenshot thread; synchronized with the countdown methods so a click
     * and a finished countdown do not interleave their checks.
     */
    private synchronized void saveScreenshot() {
        new ScreenshotThread(this).start();
    }

    abstract boolean isRecording();

    /**
     * Falls back to the default when the stored value has a different type, since
     * SharedPreferences throws ClassCastException then.
     */
    private boolean getPrefBoolean(int resourceId, boolean defaultValue) {
        final SharedPreferences prefs = getAppPrefs();
        final String key = getResources().getString(resourceId);
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    /**
     * Cancels any running countdown first, so choosing another delay restarts from the new number
     * of seconds.
     */
    private synchronized void startScreenshotCountdown(int delayInSeconds) {
        views.countDownView.cancel();
        views.countDownView.setVisibility(View.VISIBLE);
        // The view was hidden with GONE, so a layout is requested before it starts drawing.
        views.countDownView.requestLayout();
        views.countDownView.start(delayInSeconds, new CountDownTimerView.CountdownListener() {
            private void hideCountdown() {
                views.countDownView.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                hideCountdown();
                saveScreenshot();
            }

            @Override
            public void onCancel() {
                hideCountdown();
                showToast(R.string.message_screenshot_canceled, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Migrates a setting stored for only one orientation: the value found is copied to the other
     * key, so both orientations start out the same. With both keys present the current
     * orientation's key decides; with neither, the default is returned and nothing is written.
     */
    private boolean getPrefBooleanCompat(int portraitKey, int landscapeKey, boolean defaultValue) {
        final SharedPreferences prefs = getAppPrefs();
        final boolean exists1 = prefs.contains(getString(portraitKey));
        final boolean exists2 = prefs.contains(getString(landscapeKey));

        if (exists1 && exists2) {
            return getPrefBoolean(selectByOrientation(portraitKey, landscapeKey), defaultValue);
        } else if (exists1) {
            final boolean value = getPrefBoolean(portraitKey, defaultValue);
            prefs.edit().putBoolean(getString(landscapeKey), value).apply();
            return value;
        } else if (exists2) {
            final boolean value = getPrefBoolean(landscapeKey, defaultValue);
            prefs.edit().putBoolean(getString(portraitKey), value).apply();
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Flips the menu check and writes it; the write reaches onSharedPreferenceChanged, which
     * re-runs applyPreferences and shows or hides the pane.
     */
    private void toggleMenuPref(MenuItem item, int preferenceKey) {
        final boolean enabled = !item.isChecked();
        item.setChecked(enabled);
        getAppPrefs().edit()
                .putBoolean(getString(preferenceKey), enabled)
                .apply();
    }

    @SuppressWarnings("SameParameterValue")
    private float getPrefFloat(int resourceId, float defaultValue) {
        final SharedPreferences prefs = getAppPrefs();
        final String key = getResources().getString(resourceId);
        try {
            return prefs.getFloat(key, defaultValue);
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    /**
     * Re-reads the audio source and picks a rate, returning false without changes if either step
     * fails. The cached recorder is dropped, then a running analyzer is restarted; when idle, only
     * the views are reconfigured so labels and grid match the rate the next start will use.
     */
    @SuppressWarnings({"UnusedReturnValue"})
    private synchronized boolean restartAnalysisIfNeeded() {
        final AudioUtils.ParamSet config = resolveAudioSource(true);
        if (config == null) return false;

        final int freqMax = getMaxFreq();
        final float freqMin = getMinFreq();
        final float refreshRate = getRefreshRate();

        final AnalysisConfig conf = chooseSampleRate(config, freqMax, freqMin, refreshRate);
        if (conf == null) return false;

        // Drop the cached recorder so that it is recreated with the new configuration.
        audioRecorder = null;

        if (audioAnalyzer != null && audioAnalyzer.isRunning()) {
            stopAnalysis();
            startAnalysis();
        } else {
            // FFT size comes from sampleRate / minFreq, so 48000 Hz and 20 Hz ask
            // ArrayStats.fftSize for a window covering 2400 samples.
            final WindowFunction windowFunction = AudioAnalyzer.createWindow(ArrayStats.fftSize(conf.sampleRate / freqMin));

            // Expected frame rate is sampleRate / chunkSize: 48000 / 1600 gives 30 per second.
            views.analyzerViews.setSampleRate(conf.sampleRate, conf.sampleRate / (float)conf.chunkSize, windowFunction);
            views.updateFreqRangeText();
            showRefreshRate(refreshRate);
        }

        return true;
    }

    /**
     * Hint flags live in their own file, apart from the app preferences and the view state.
     */
    private SharedPreferences getHintPrefs() {
        return getSharedPreferences("prefs_hint", Context.MODE_PRIVATE);
    }

    /**
     * Syncs start/stop, scale, lock and zoom controls with current state; when the zoom-out button
     * changes visibility the controls are also shown for the standard 2500 ms.
     */
    @SuppressLint("PrivateResource")
    private void refreshControls() {
        updateStartStopButton();

        // Take care of concertPitchButton
        updateScaleUi();

        updateLockButton();

        if (updateZoomButton())
            showControlsTemporarily();
    }

    @SuppressWarnings("SameParameterValue")
    private int getPrefInt(int prefKey, int defValue) {
        final SharedPreferences prefs = getAppPrefs();
        final String key = getResources().getString(prefKey);
        try {
            return prefs.getInt(key, defValue);
        } catch (ClassCastException ex) {
            return defValue;
        }
    }

    /**
     * Visually update zoom controls
     * @return true if the visibility changed
     */
    private boolean updateZoomButton() {

        { // Show either the scale switch or the concert pitch button
            // Musical scale swaps the scale switch for the concert pitch button; both are handled
            // through setViewVisible.
            final boolean concertPitchMode =
                    views.analyzerViews.getFreqScale() == SpectrumView.FreqScale.MUSICAL;
            setViewVisible(views.scaleSwitchContainer, !concertPitchMode);
            setViewVisible(views.concertPitchButton, concertPitchMode);
        }

        // Show/hide zoomIn/zoomOut buttons
        final RectF rect = views.analyzerViews.getZoomingBounds();

        // The zoom-out button appears only when the view is unlocked and the zooming bounds differ
        // from the full unit rectangle (0, 0, 1, 1); any change on one edge is enough.
        final boolean shouldShowZoomButton =
            !views.analyzerViews.isScrollLocked()
                && (rect.left != 0 || rect.right != 1
                || rect.top != 0 || rect.bottom != 1);

        // Only a change in state starts a transition, so repeated calls while the state holds do
        // not re-animate.
        final boolean buttonTransition = shouldShowZoomButton != isVisible(views.zoomOutButton);
        if (buttonTransition) {
            final TransitionSet transition = new AutoTransition();
            transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
            TransitionManager.beginDelayedTransition(views.analyzerContainer, transition);

            setViewVisible(views.zoomOutButton, shouldShowZoomButton);

            return true;
        }

        return false;
    }

    /**
     * Returns the default when the stored value is not a string.
     */
    private String getPrefString(int prefKey, String defaultValue) {
        final SharedPreferences prefs = getAppPrefs();
        final String key = getResources().getString(prefKey);
        try {
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    /**
     * Unlike updateZoomButton this uses GONE for the control not in use, and it sets the switch
     * state only outside musical mode.
     */
    private void updateScaleUi() {
        final SpectrumView.FreqScale freqScale = views.analyzerViews.getFreqScale();
        final boolean concertPitchMode = freqScale == SpectrumView.FreqScale.MUSICAL;

        if (!concertPitchMode) {
            views.scaleSwitch.setChecked(freqScale == SpectrumView.FreqScale.LOG);
        }

        views.scaleSwitchContainer.setVisibility(
                concertPitchMode ? View.GONE : View.VISIBLE);

        // The button shows A4 rounded to whole hertz, so 440.4 shows as 440.
        final int pitchOfA4 = Math.round(views.analyzerViews.getFreqOfA4());
        views.concertPitchButton.setText(getString(R.string.format_concert_pitch_button, pitchOfA4));
        views.concertPitchButton.setVisibility(
                concertPitchMode ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored value is a string; it is parsed on each call rather than cached.
     */
    private int getMaxFreq() {
        return Integer.parseInt(getPrefString(R.string.pref_key_max_freq, getString(R.string.pref_default_max_freq)));
    }

    /**
     * Assumes the view's layout params are ConstraintLayout params, which holds for views inside a
     * ConstraintLayout; the modifier edits them and the result is set back so the layout is
     * requested again.
     */
    private void applyLayoutParams(View view, LayoutParamsModifier modifier) {
        //noinspection RedundantCast
        view.setLayoutParams(
                modifier.modify((ConstraintLayout.LayoutParams)view.getLayoutParams()));
    }

    private float getMinFreq() {
        return Float.parseFloat(
                getPrefString(R.string.pref_key_min_freq,
                        getString(R.string.pref_default_min_freq)));
    }

    /**
     * A rate of 0 means no measurement yet and falls back to the configured rate; a negative rate
     * leaves the text unchanged.
     */
    private void showRefreshRate(float rate) {

        if (rate == 0) rate = getRefreshRate();
        if (rate > 0) {
            final String text = String.format(Locale.US,
                    getString(R.string.format_refresh_rate_info), rate);
            views.fpsText.setText(text);
        }
    }

    private boolean isSaveStateEnabled() {
        return getPrefBoolean(R.string.pref_key_save_state, false);
    }

    /**
     * Icon and accessibility description follow the analyzer's real running state, not the session
     * state.
     */
    private void updateStartStopButton() {
        final boolean playing =
                audioAnalyzer != null && audioAnalyzer.isRunning();

        final int drawable = playing ? R.drawable.ic_pause : R.drawable.ic_play;
        views.startStopButton.setImageResource(drawable);

        final int descriptionId = playing
                ? R.string.desc_pause_button
                : R.string.desc_start_button;
        views.startStopButton.setContentDescription(getString(descriptionId));
    }

    private int getRefreshRate() {
        return Integer.parseInt(
                getPrefString(R.string.pref_key_refresh_rate,
                        getString(R.string.pref_default_refresh_rate)));
    }

    /**
     * Before Lollipop the icon is always tinted with the background colour and the background is
     * left alone; from Lollipop on the tint and the button background depend on the lock state.
     */
    @SuppressLint("PrivateResource")
    private void updateLockButton() {
        final boolean locked = views.analyzerViews.isScrollLocked();
        final int icon = locked ? R.drawable.ic_lock : R.drawable.ic_lock_open;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = AppCompatResources.getDrawable(this, icon);
            if (drawable == null) throw new AssertionError();
            final int bgColor = ContextCompat.getColor(this, R.color.analyzer_background);
            drawable.setColorFilter(new PorterDuffColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP));
            views.viewLockButton.setImageDrawable(drawable);
        } else {
            Drawable drawable = AppCompatResources.getDrawable(this, icon);
            if (drawable == null) throw new AssertionError();
            drawable.setColorFilter(
                    new PorterDuffColorFilter(
                            locked
                                    ? ContextCompat.getColor(this, R.color.analyzer_background)
                                    : Color.WHITE,
                            PorterDuff.Mode.SRC_ATOP));
            views.viewLockButton.setImageDrawable(drawable);
            // Passing null clears the background when unlocked.
            drawable = locked ? AppCompatResources.getDrawable(this, R.drawable.button_background) : null;
            views.viewLockButton.setBackground(drawable);
        }
    }

    /**
     * Returns null when the source reports no sample rates. Otherwise it returns the rate, an FFT
     * window size and a chunk size for the requested range and frame rate.
     */
    private AnalysisConfig chooseSampleRate(AudioUtils.ParamSet param, int freqMax, float freqMin, float fps) {
        final int [] sampleRates = AudioUtils.getSupportedSampleRates(param);
        if (sampleRates.length == 0) return null;

        int sampleRate = 0;
        // Scans from the end and takes the first rate that is at least twice freqMax. Example:
        // rates {8000, 16000, 44100, 48000} and freqMax 8000 need at least 16000, and 48000 is met
        // first.
        for (int i = sampleRates.length - 1; i >= 0; --i) {
            if (sampleRates[i] >= freqMax * 2) {
                sampleRate = sampleRates[i];
                break;
            }
        }
        // When no rate is high enough the first entry is used, so the upper part of the range
        // cannot be captured.
        if (sampleRate == 0) sampleRate = sampleRates[0];

        // Doubles from 128 until one bin, sampleRate / size, is no wider than freqMin. Example:
        // 48000 and 20 Hz go 375, 187.5, 93.75, 46.9, 23.4, 11.7 Hz, ending at 4096.
        int bufferSize = 128;
        while (sampleRate / (float)bufferSize > freqMin)
            bufferSize *= 2;

        // Samples per displayed frame, at least 128: 48000 at 30 fps gives 1600.
        final int chunkSize = Math.max((int)(sampleRate / fps), 128);
        return new AnalysisConfig(sampleRate, bufferSize, chunkSize);
    }

    /**
     * View state lives in its own file, so writing it never fires the app preference listener.
     */
    private SharedPreferences getViewStatePrefs() {
        return getSharedPreferences("prefs_view_state", MODE_PRIVATE);
    }

    /**
     * Looks up and initializes every widget of the main layout once, and holds formatting helpers
     * for the range text and the note names. Views that depend on preferences start hidden;
     * applyPreferences later shows the ones enabled.
     */
    static class ViewRefs {

        /**
         * Held weakly so this holder does not keep the activity alive; renderScreenshot fails if
         * it has been collected.
         */
        private final WeakReference<Activity> activityRef;

        final ViewGroup contentRoot;

        final ResizeableLinearLayout resizerLayout;
        final ConstraintLayout analyzerContainer;

        final DecibelRangeIndicatorView decibelIndicator;

        final ConstraintLayout waterfallContainer;
        final WaterfallView waterfallView;
        final ImageButton waterfallColorToggle;

        final WaveformView waveformView;

        final CompoundButton scaleSwitch;

        final ViewGroup scaleSwitchContainer;
        final ImageButton startStopButton;
        final ImageButton screenshotButton;
        final ImageButton zoomOutButton;
        final ImageButton viewLockButton;

        final Button concertPitchButton;

        /**
         * Controls managed by the auto-hider; setViewVisible also checks this array to decide
         * whether pinning applies.
         */
        final View [] buttonArray;

        final ViewAutoHider autoHideController;

        final ImageView screenshotThumbnail;

        final CountDownTimerView countDownView;

        final TextView freqRangeText;
        final TextView fpsText;

        final View lowFrameRateView;

        final View flashView;

        final AnalyzerViewManager analyzerViews;

        ViewRefs(Activity activity)
        {
            this.activityRef = new WeakReference<>(activity);

            contentRoot = activity.findViewById(R.id.contentRootLayout);

            resizerLayout = activity.findViewById(R.id.resizerLayout);

            analyzerContainer = activity.findViewById(R.id.analyzerViewContainer);

            decibelIndicator =
                    activity.findViewById(R.id.decibelRangeIndicator);
            // The indicator starts hidden and fully transparent.
            decibelIndicator.setVisibility(View.GONE);
            decibelIndicator.setAlpha(0f);

            waterfallContainer = activity.findViewById(R.id.waterfallViewContainer);
            waterfallContainer.setVisibility(View.GONE);

            waterfallView = activity.findViewById(R.id.waterfallView);
            waterfallView.setOptionalColorMapsEnabled(true);
            waterfallColorToggle = activity.findViewById(R.id.waterfallColorMapToggleButton);

            waveformView = activity.findViewById(R.id.waveformView);
            waveformView.setVisibility(View.GONE);

            scaleSwitch = activity.findViewById(R.id.scaleSwitch);
            scaleSwitchContainer = activity.findViewById(R.id.scaleSwitchContainer);

            startStopButton = activity.findViewById(R.id.analyzerStartStopButton);

            screenshotButton = activity.findViewById(R.id.screenshotButton);

            zoomOutButton = activity.findViewById(R.id.zoomOutButton);
            viewLockButton = activity.findViewById(R.id.viewLockButton);

            concertPitchButton = activity.findViewById(R.id.concertPitchButton);
            concertPitchButton.setVisibility(View.GONE);

            // The order here is the order handed to the auto-hider.
            buttonArray = new View[] {
                    startStopButton, screenshotButton, zoomOutButton, viewLockButton, waterfallColorToggle
            };
            autoHideController = new ViewAutoHider(buttonArray, 0.3f, 0);
            autoHideController.setDisplayDuration(2500);
            // Buttons hidden by the layout start pinned, which setViewVisible undoes when one
            // becomes visible.
            for (final View button : buttonArray)
                autoHideController.setPinned(button, button.getVisibility() == View.GONE);

            screenshotThumbnail = activity.findViewById(R.id.screenshotThumbnail);
            screenshotThumbnail.setVisibility(View.GONE);

            countDownView = activity.findViewById(R.id.countDownTimer);

            freqRangeText = activity.findViewById(R.id.freqRangeIndicator);
            fpsText = activity.findViewById(R.id.fpsIndicator);
            lowFrameRateView = activity.findViewById(R.id.lowFrameRateIndicator);
            flashView = activity.findViewById(R.id.flashView);

            // Starts with a single spectrum view; the manager builds it itself in its constructor.
            analyzerViews = new AnalyzerViewManager(activity, analyzerContainer);
            analyzerViews.setViewCount(1);

            // A tap on any spectrum view selects it.
            analyzerViews.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analyzerViews.selectView((SpectrumView)v);
                }
            });

            analyzerViews.setSelectionListener(new AnalyzerViewManager.SelectionListener() {

                @Override
                public void onSelected(View view) {
                    // On each selection the start/stop button, scale switch and concert pitch
                    // button are bottom-aligned to the chosen view. setSelectionListener calls
                    // this once for the initial view.
                    final ConstraintSet constraints = new ConstraintSet();
                    constraints.clone(analyzerContainer);
                    final int id = view.getId();
                    constraints.connect(startStopButton.getId(), ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM);
                    constraints.connect(scaleSwitchContainer.getId(), ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM);
                    constraints.connect(concertPitchButton.getId(), ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM);
                    constraints.applyTo(analyzerContainer);
                }
            });
        }

        /**
         * Called from onWindowFocusChanged; once inactive, onTouchEnd may show the decibel
         * indicator.
         */
        void markInactive() {
            isActive = false;
        }

        /**
         * While true, onTouchEnd returns at once.
         */
        private boolean isActive = true;

        /**
         * Values below 9.95 keep one decimal, the rest none: 5.23 gives 5.2, and 9.97 gives 10
         * rather than 10.0.
         */
        private CharSequence formatFreqValue(float value) {
            return String.format(Locale.US, value < 9.95f ? "%.1f" : "%.0f", value);
        }

        /**
         * n counts semitones above C0 relative to the A4 frequency. With A4 at 440: 440 Hz gives
         * 12 * 4.75 = 57, octave 4, index 9, so A4; 261.63 Hz gives log2 of -0.75, n = 48, so C4.
         */
        private CharSequence formatNoteName(float freq) {
            final int n = (int)Math.round(
                    12 * (Math.log(freq / analyzerViews.getFreqOfA4()) / Math.log(2) + 4.75));
            final int octave = (int)Math.floor((double)n / 12);

            final String [] names = "C C# D D# E F F# G G# A A# B".split("\\s");
            // Both the floor division and the double modulo keep negative n right: n = -1 gives
            // octave -1 and index 11, so B-1.
            final int index = ((n % 12) + 12) % 12;
            final String name = names[index];

            // Two-character names become their first letter plus a small raised sharp sign; the
            // octave number is drawn at 70 percent size.
            final SpannableString note = new SpannableString(name.length() == 1 ? "" : "\u266f");
            {
                note.setSpan(new RelativeSizeSpan(0.7f), 0, note.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                note.setSpan(new SuperscriptSpan(), 0, note.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                final SpannableString level = new SpannableString(String.valueOf(octave));
                level.setSpan(new RelativeSizeSpan(0.7f), 0, level.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                return new SpannableStringBuilder()
                        .append(name.charAt(0))
                        .append(note).append(level);
            }
        }

        /**
         * Throws IllegalStateException when the activity has been collected, since a context is
         * needed to render.
         */
        Bitmap renderScreenshot(int background, boolean watermark, long timeStamp) {
            final Context context = activityRef.get();
            if (context == null) throw new IllegalStateException();
            return new ScreenshotRenderer(context, resizerLayout, freqRangeText).render(background, watermark, timeStamp);
        }

        /**
         * Runs after touches on the waterfall and decibel range changes; shows the indicator only
         * after markInactive has run and only while the waterfall pane is visible.
         */
        void onTouchEnd() {
            if (isActive) return;

            if (waterfallContainer.getVisibility() == View.VISIBLE)
                decibelIndicator.show();
        }

        void updateDecibelIndicator() {
            decibelIndicator.updateRange(
                    this.analyzerViews.getSelected(), this.waterfallView);
        }

        /**
         * Note mode shows note names at both ends; otherwise hertz values formatted by
         * formatFreqValue, e.g. 20 - 8000 Hz.
         */
        void updateFreqRangeText() {
            final float left = analyzerViews.getFreqLeft();
            final float right = analyzerViews.getFreqRight();
            if (analyzerViews.isNoteMode()) {
                final CharSequence leftNote = formatNoteName(left);
                final CharSequence rightNote = formatNoteName(right);
                final SpannableStringBuilder builder = new SpannableStringBuilder()
                        .append(leftNote).append(" - ").append(rightNote);
                freqRangeText.setText(builder);
                return;
            }
            final CharSequence leftString = formatFreqValue(left);
            final CharSequence rightString = formatFreqValue(right);
            final String text = String.format(Locale.US, "%s - %s Hz", leftString, rightString);
            freqRangeText.setText(text);
        }

        /**
         * Returns early when no view is selected. The waterfall takes the selected view's
         * frequency bounds, asking freqBoundsAt for 1 on a linear scale and 0 otherwise.
         */
        void updateWaterfallScale() {
            final SpectrumView view = analyzerViews.getSelected();
            if (view == null) return;
            final SpectrumView.FreqScale scale = view.getFreqScale();
            final float[] values = view.freqBoundsAt(scale == SpectrumView.FreqScale.LINEAR ? 1 : 0);

            this.waterfallView.setRange(values[0], values[1]);

            // The decibel range covers the middle half of the view's vertical span: top 0 and
            // bottom -120 give -90 to -30.
            final float top = view.getYTop(), bottom = view.getYBottom();
            final float range = top - bottom;

            this.waterfallView.getDecibelRange().setRange(
                    bottom + range * 0.25f,
                    bottom + range * 0.75f);
        }
    }

    // Manages the spectrum views shown in the analyzer container
    private static class AnalyzerViewManager {

        /**
         * Both references are weak so the manager does not keep the layout or activity alive;
         * getLayout and getContext return null once collected.
         */
        private final WeakReference<ConstraintLayout> layoutRef;
        private final WeakReference<Context> contextRef;
        /**
         * Order of this list is the top-to-bottom order in the vertical chain built by
         * relayoutViews.
         */
        private final List<SpectrumView> views = new ArrayList<>();

        interface SelectionListener {
            void onSelected(View view);
        }

        private SelectionListener selectionListener = null;
        private SpectrumView.BoundsListener boundsListener = null;
        private View.OnTouchListener touchListener = null;
        private View.OnClickListener clickListener = null;
        /**
         * Set by the constructor and changed only by selectView, so it always refers to a view in
         * the list.
         */
        private SpectrumView selectedView;

        /**
         * Every view gets this one listener. A viewport change is passed on first and then copied
         * to all other views without notifying again, so the views zoom in step; the other
         * callbacks are just forwarded.
         */
        private final SpectrumView.BoundsListener internalBoundsListener =
                new SpectrumView.ScaleBoundsListener() {

                    @Override
                    public void onViewportChanged(SpectrumView view) {
                        if (boundsListener != null) boundsListener.onViewportChanged(view);

                        final RectF bounds = view.getZoomingBounds();
                        for (final SpectrumView v : views) {  // synchronize view bounds
                            if (v != view)
                                v.setZoomingBounds(bounds, false);
                        }
                    }

                    @Override
                    public void onGestureWhileLocked(SpectrumView view) {
                        // This callback exists only on ScaleBoundsListener, so it is forwarded
                        // only when the outside listener is one.
                        if (boundsListener instanceof SpectrumView.ScaleBoundsListener)
                            ((SpectrumView.ScaleBoundsListener)boundsListener)
                                    .onGestureWhileLocked(view);
                    }

                    @Override
                    public void onViewportEdited(SpectrumView view) {
                        if (boundsListener != null) boundsListener.onViewportEdited(view);
                    }

                    @Override
                    public void onViewportLimit(SpectrumView view) {
                        if (boundsListener != null) boundsListener.onViewportLimit(view);
                    }
                };

        /**
         * Delegates to whatever listener is set at the time of the event, so setTouchListener may
         * be called before or after the views exist.
         */
        private final View.OnTouchListener internalTouchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchListener != null && touchListener.onTouch(v, event);
            }
        };

        private final View.OnClickListener internalClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onClick(v);
            }
        };

        /**
         * Context and layout must be stored before createView, which uses both.
         */
        public AnalyzerViewManager(Context context, ConstraintLayout layout) {
            this.contextRef = new WeakReference<>(context);
            this.layoutRef = new WeakReference<>(layout);
            selectedView = createView();
        }

        /**
         * While running, the newly selected view goes live and the previously selected one is
         * paused. Selecting the current view does nothing.
         */
        void selectView(SpectrumView view) {
            // A paused selection, such as when analysis is stopped, hands over without resuming
            // the new view; a live one is paused and the new one resumed, so only one view
            // receives live data.
            if (selectedView != view) {
                if (selectedView.isPaused()) {
                    selectedView = view;
                } else {
                    selectedView.pause();
                    selectedView = view;
                    view.resume();
                }
                // Called only for a real change of selection.
                if (selectionListener != null)
                    selectionListener.onSelected(selectedView);
            }
        }

        SpectrumView getSelected() {
            return selectedView;
        }

        /**
         * -1 would mean the selected view is not in the list, which selectView and removeView
         * avoid.
         */
        int selectedIndex() {
            return views.indexOf(selectedView);
        }

        void setBoundsListener(SpectrumView.BoundsListener boundsListener) {
            this.boundsListener = boundsListener;
        }

        /**
         * Adding never changes the selection; removing always takes the selected view, whose
         * neighbour then becomes selected. A count below 1 throws.
         */
        void setViewCount(int count) {
            if (count < 1) throw new AssertionError();

            while (getViewCount() < count)
                addView(false);

            while (getViewCount() > count)
                removeSelected();
        }

        void setDecibelOffset(float decibelOffset) {
            for (final SpectrumView view : views)
                view.setCustomDecibelOffset(decibelOffset);
        }

        void setDecibelBase(SpectrumView.DecibelBase decibelBase) {
            for (final SpectrumView view : views)
                view.setDecibelBase(decibelBase);
        }

        void setFreqRange(float left, float right) {
            for (final SpectrumView view : views)
                view.setFreqRangeWithRedraw(left, right);
        }

        void animateFreqRange(float left, float right, long duration) {
            for (final SpectrumView view : views)
                view.animateFreqRange(left, right, duration);
        }

        void setFreqScale(SpectrumView.FreqScale freqScale, boolean redraw) {
            for (final SpectrumView view : views)
                view.setFreqScaleAnimated(freqScale, redraw);
        }

        void setLabelSize(SpectrumView.LabelSize labelSize) {
            for (final SpectrumView view : views)
                view.setLabelSize(labelSize);
        }

        void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        void setTouchListener(View.OnTouchListener touchListener) {
            this.touchListener = touchListener;
        }

        void setSampleRate(int sampleRate, float refreshRate, WindowFunction windowFunction) {
            for (final SpectrumView view : views)
                view.setWindowConfig(sampleRate, refreshRate, windowFunction);
        }

        void setPeakInfoCount(int count) {
            for (final SpectrumView view : views)
                view.setPeakInfoCount(count);
        }

        void setScrollLock(boolean scrollLock) {
            for (final SpectrumView view : views)
                view.setScrollLock(scrollLock);
        }

        /**
         * Called at once with the current selection, so a new listener applies its constraints
         * without waiting for a change.
         */
        void setSelectionListener(SelectionListener selectionListener) {
            this.selectionListener = selectionListener;
            if (selectionListener != null)
                selectionListener.onSelected(selectedView);
        }

        void setSmoothness(int smoothness) {
            for (final SpectrumView view : views)
                view.setSmoothness(smoothness);
        }

        void setZoomRange(float top, float bottom) {
            for (final SpectrumView view : views)
                view.setZoomRangeWithRedraw(top, bottom);
        }

        void resumeSelected() {
            selectedView.resume();
        }

        void pauseSelected() {
            selectedView.pause();
        }

        /**
         * Rough setup before a recorder exists: sample rate is twice maxFreq rounded up, so 8000
         * Hz gives 16000, and the window comes from 16000 / minFreq.
         */
        void applyAnalysisParams(float minFreq, float maxFreq, float refreshRate) {
            final int sampleRate = (int)Math.ceil(maxFreq * 2);
            setSampleRate(sampleRate, refreshRate, AudioAnalyzer.createWindow(ArrayStats.fftSize(sampleRate / minFreq)));
        }

        /**
         * Replaces the estimate above with the running analyzer's actual values.
         */
        void applyAnalyzer(AudioAnalyzer analyzer) {
            setSampleRate(analyzer.getSampleRate(), analyzer.getRefreshRate(), analyzer.getWindow());
        }

        /**
         * Only the selected view gets spectrum data; the others keep their last picture.
         */
        void pushSpectrum(float[] points) {
            selectedView.pushSpectrumData(points);
        }

        /**
         * frozen is passed straight to resetViewport on every view.
         */
        void setFrozen(boolean frozen) {
            for (final SpectrumView view : views)
                view.resetViewport(frozen);
        }

        /**
         * A generated id is needed because ConstraintSet works on view ids. A new view copies its
         * settings from the first view when one exists.
         */
        private SpectrumView createView() {
            final SpectrumView view = new SpectrumView(getContext(), null);
            view.setId(View.generateViewId());
            final SpectrumView existingView
                    = views.size() == 0 ? null : views.get(0);

            views.add(view);
            copySettings(view, existingView);

            // Inserted at the index matching its list position, so the layout child order follows
            // the list.
            getLayout().addView(view, views.size() - 1);
            relayoutViews();
            return view;
        }

        void addView(boolean select) {
            final SpectrumView view = createView();
            if (select)
                selectView(view);
        }

        /**
         * With no source only the listeners and background are set, which is the constructor's
         * case; otherwise scale, range, decibel base, peak and label settings and the A4 frequency
         * are copied too.
         */
        @SuppressLint("ClickableViewAccessibility")
        private void copySettings(SpectrumView dst, SpectrumView src) {
            if (src != null) {
                dst.setWindowConfig(src.getSampleRate(), src.getExpectedFrameRate(), src.getWindowFunction());
                dst.setFreqScale(src.getFreqScale());
                dst.setFreqRangeWithRedraw(src.getFreqLeft(), src.getFreqRight());
                dst.setDecibelBase(src.getDecibelBase());
                dst.setCustomDecibelOffset(src.getCustomDecibelOffset());
                dst.setPeakInfoCount(src.getPeakInfoCount());
                dst.setPeakHoldTime(src.getPeakHoldTime());
                dst.setSmoothness(src.getSmoothness());
                dst.setLabelSize(src.getLabelSize());
                dst.setFreqOfA4(src.getFreqOfA4());
            }

            dst.setBoundsListener(internalBoundsListener);
            dst.setOnTouchListener(internalTouchListener);
            dst.setOnClickListener(internalClickListener);
            dst.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.analyzer_background));
        }

        /**
         * One view is pinned to all four edges of the container; several are pinned left and right
         * and stacked in a vertical spread chain, sharing the height.
         */
        private void relayoutViews() {
            if (getViewCount() < 1) return;

            final ConstraintSet constraints = new ConstraintSet();
            constraints.clone(getLayout());

            final int layoutId = getLayout().getId();
            if (getViewCount() == 1) {
                final SpectrumView view = views.get(0);
                final int viewId = view.getId();
                constraints.clear(viewId);
                constraints.connect(viewId, ConstraintSet.TOP, layoutId, ConstraintSet.TOP);
                constraints.connect(viewId, ConstraintSet.BOTTOM, layoutId, ConstraintSet.BOTTOM);
                constraints.connect(viewId, ConstraintSet.LEFT, layoutId, ConstraintSet.LEFT);
                constraints.connect(viewId, ConstraintSet.RIGHT, layoutId, ConstraintSet.RIGHT);
            } else {
                final int [] viewIds = new int[getViewCount()];
                for (int index = 0; index < getViewCount(); ++index) {
                    final SpectrumView view = views.get(index);
                    viewIds[index] = view.getId();
                    constraints.clear(viewIds[index]);
                    constraints.connect(viewIds[index], ConstraintSet.LEFT, layoutId, ConstraintSet.LEFT);
                    constraints.connect(viewIds[index], ConstraintSet.RIGHT, layoutId, ConstraintSet.RIGHT);
                }
                constraints.createVerticalChain(layoutId, ConstraintSet.TOP, layoutId, ConstraintSet.BOTTOM, viewIds, null, ConstraintSet.CHAIN_SPREAD);
            }

            constraints.applyTo(getLayout());
        }

        private ConstraintLayout getLayout() {
            return layoutRef.get();
        }

        private Context getContext() {
            return contextRef.get();
        }

        int getViewCount() {
            return views.size();
        }

        /**
         * Needs at least two views, because removeView rejects removing the last one.
         */
        void removeSelected() {
            removeView(selectedView);
        }

        @SuppressLint("ClickableViewAccessibility")
        void removeView(SpectrumView view) {
            // At least one view must remain. Listeners are removed before the view leaves, and a
            // selected view first passes the selection to the next view, or the previous one when
            // it is last.
            if (views.size() <= 1) throw new AssertionError();
            view.setBoundsListener(null);
            view.setOnTouchListener(null);
            view.setOnClickListener(null);
            if (view == selectedView) {
                final int selIndex = views.indexOf(view);
                if (selIndex + 1 < views.size())
                    selectView(views.get(selIndex + 1));
                else
                    selectView(views.get(selIndex - 1));
            }
            views.remove(view);
            getLayout().removeView(view);
            relayoutViews();
        }

        /**
         * These getters read only the selected view; the setters above write to all views.
         */
        boolean isScrollLocked() {
            return selectedView.isScrollLocked();
        }

        RectF getZoomingBounds() {
            return selectedView.getZoomingBounds();
        }

        float getFreqLeft() {
            return selectedView.getFreqLeft();
        }

        float getFreqRight() {
            return selectedView.getFreqRight();
        }

        float getFreqOfA4() {
            return selectedView.getFreqOfA4();
        }

        float getZoomTop() {
            return selectedView.getZoomTop();
        }

        float getZoomBottom() {
            return selectedView.getZoomBottom();
        }

        int getPeakInfoCount() {
            return selectedView.getPeakInfoCount();
        }

        float getMinFrequency() {
            return selectedView.getMinFrequency();
        }

        float getMaxFrequency() {
            return selectedView.getMaxFrequency();
        }

        SpectrumView.FreqScale getFreqScale() {
            return selectedView.getFreqScale();
        }

        float getDecibelOffset() {
            return selectedView.getDecibelOffset();
        }

        boolean isNoteMode() {
            return selectedView.isMusicalScale();
        }

        int getGridMarginLeft() {
            return selectedView.getGridMarginLeft();
        }
    }

    /**
     * Both offset arrays may be null and then mean zero offset; pivot must have two entries,
     * because it is read without a check.
     */
    private TipScheduler.TipStep createHelpStep(final View view, final HelpTips.Side side, int [] tipOffset,
                                      final int helpId, final float [] pivot, int [] buttonOffset)
    {
        final int tipOffsetX = tipOffset != null ? tipOffset[0] : 0;
        final int tipOffsetY = tipOffset != null ? tipOffset[1] : 0;
        final int buttonOffsetX = buttonOffset != null ? buttonOffset[0] : 0;
        final int buttonOffsetY = buttonOffset != null ? buttonOffset[1] : 0;

        return new TipScheduler.TipStep() {
            @Override
            public void show(final Runnable onDismiss) {
                final ViewGroup root = views.contentRoot;

                @SuppressLint("InflateParams")
                final TextView button = new AppCompatButton(
                        new ContextThemeWrapper(MainActivityBase.this, R.style.HelpOkButtonStyle), null, 0);
                button.setText(android.R.string.ok);

                // The OK button is attached to the tip at the pivot, and the target view stays
                // pinned in the auto-hider while the tip shows.
                HelpTips.create(MainActivityBase.this, root)
                        .addTip(view, side, tipOffsetX, tipOffsetY, helpId)
                        .attachTipWithOptions(button, pivot[0], pivot[1], buttonOffsetX, buttonOffsetY, true)
                        .show(new HelpTips.OverlayListener() {
                            // onDismiss is run after unpinning, so the scheduler moves to the next
                            // tip with the view free again.
                            @Override
                            public void onHidden() {
                                views.autoHideController.setPinned(view, false);
                                onDismiss.run();
                            }

                            @Override
                            public void onShown(List<View> views) {
                                MainActivityBase.this.views.autoHideController.setPinned(view, true);
                            }
                        });
            }
        };
    }

    /**
     * Static so it can serve as a method reference for the close button; it dismisses whatever
     * help overlay is showing.
     */
    private static void dismissHelp(View view) {
        HelpTips.dismissCurrent(true);
    }

    /**
     * Applies every app preference to the views; init is true only for the first call from
     * setupListeners, which skips the scale animation and is the only call that may load saved
     * view state. Later calls come from onSharedPreferenceChanged.
     */
    private void applyPreferences(boolean init) {
        setKeepScreenOn(audioAnalyzer != null && audioAnalyzer.isRunning());

        final String orientation = getPrefString(R.string.pref_key_orientation_mode, getString(R.string.pref_default_orientation_mode));
        // Any value other than Portrait or Landscape lets the system choose.
        switch (orientation) {
            case "Portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "Landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

        SpectrumView.FreqScale scale =
                SpectrumView.FreqScale.fromLabel(
                        getPrefString(R.string.pref_key_freq_scale, null),
                        SpectrumView.FreqScale.DEFAULT);

        // Remove obsolete setting
        if (getAppPrefs().contains(getString(R.string.OLD__pref_key_musical_pitch_mode))) {
            // The old boolean setting is read once and deleted; true switches this run to the
            // musical scale.
            final boolean useMusicalPitchMode =
                    getPrefBoolean(R.string.OLD__pref_key_musical_pitch_mode, false);
            if (useMusicalPitchMode) scale = SpectrumView.FreqScale.MUSICAL;
            getAppPrefs().edit()
                    .remove(getString(R.string.OLD__pref_key_musical_pitch_mode))
                    .apply();
        }

        // The musical scale is not passed to the spectrum views here; only the other scales are,
        // with animation except on the first call.
        if (scale != SpectrumView.FreqScale.MUSICAL)
            views.analyzerViews.setFreqScale(scale, !init);
        // The waterfall is linear only for the linear scale and logarithmic for the rest.
        views.waterfallView.setLogScaleRatio(scale == SpectrumView.FreqScale.LINEAR ? 0 : 1.0f);

        updateScaleUi();

        String decibelBaseName =
                getPrefString(R.string.pref_key_decibel_value_base, SpectrumView.DecibelBase.DEFAULT.name());
        SpectrumView.DecibelBase decibelBase;
        // An unknown stored name falls back to the default base instead of failing.
        try {
            decibelBase = SpectrumView.DecibelBase.valueOf(decibelBaseName);
        } catch (IllegalArgumentException ex) {
            decibelBase = SpectrumView.DecibelBase.DEFAULT;
        }
        views.analyzerViews.setDecibelBase(decibelBase);

        final float decibelOffset =
                getPrefFloat(R.string.pref_key_custom_decibel_offset, 0);
        views.analyzerViews.setDecibelOffset(decibelOffset);

        final int peakHoldCount = Integer.parseInt(getPrefString(R.string.pref_key_max_peak_number,
                String.valueOf(views.analyzerViews.getPeakInfoCount())));
        views.analyzerViews.setPeakInfoCount(peakHoldCount);

        final String smoothnessSpec = getPrefString(R.string.pref_key_smoothness, getString(R.string.pref_default_smoothness));
        // Smoothness 2 is used when the stored text is not an integer.
        int smoothness = 2;
        try {
            smoothness = Integer.parseInt(smoothnessSpec);
        } catch (IllegalArgumentException ex) {
        }

        views.analyzerViews.setSmoothness(smoothness);

        final String labelSizeSpec = getPrefString(R.string.pref_key_label_size, SpectrumView.LabelSize.DEFAULT.name());
        SpectrumView.LabelSize labelSize;
        try {
            labelSize = SpectrumView.LabelSize.valueOf(labelSizeSpec);
        } catch (IllegalArgumentException ex) {
            labelSize = SpectrumView.LabelSize.DEFAULT;
        }
        views.analyzerViews.setLabelSize(labelSize);
        views.waterfallView.setTextSizeRatio(labelSize.scale);

        // The info texts use the label size's scaled dimension, and the concert pitch button gets
        // 10 percent more.
        final float textSize = labelSize.getScaledDimension(this, R.dimen.analysis_info_text_size);
        views.fpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        views.freqRangeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        views.concertPitchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.1f);

        final SpectrumView.LabelSize sizing = labelSize;

        // Margins of the start/stop button and scale switch follow the label size so they stay
        // aligned with the grid margins of the spectrum view.
        applyLayoutParams(views.startStopButton,
                new LayoutParamsModifier() {

                    @Override
                    public ConstraintLayout.LayoutParams modify(ConstraintLayout.LayoutParams params)
                    {
                        final int leftMargin =
                                Math.round(sizing.getScaledDimension(
                                        MainActivityBase.this, R.dimen.grid_left_margin));
                        final int bottomMargin = Math.round(
                                sizing.getScaledDimension(
                                        MainActivityBase.this, R.dimen.grid_bottom_margin));
                        params.setMargins(leftMargin, params.topMargin, params.rightMargin, bottomMargin);
                        return params;
                    }
                });

        applyLayoutParams(views.scaleSwitchContainer, new LayoutParamsModifier() {
            @Override
            public ConstraintLayout.LayoutParams modify(ConstraintLayout.LayoutParams params) {
                final int bottomMargin = Math.round(
                        sizing.getScaledDimension(
                                MainActivityBase.this, R.dimen.grid_bottom_margin));
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
                return params;
            }
        });

        // Waterfall and waveform visibility use the orientation-specific keys, migrated by
        // getPrefBooleanCompat when only one exists, and both default to shown.
        final boolean showWaterfall =
            getPrefBooleanCompat(R.string.pref_key_waterfall_view, R.string.pref_key_waterfall_view_landscape, true);
        views.waterfallContainer.setVisibility(showWaterfall ? View.VISIBLE : View.GONE);
        views.decibelIndicator.setVisibility(showWaterfall ? View.VISIBLE : View.GONE);

        final float value = views.analyzerViews.getDecibelOffset();
        views.waterfallView.setDecibelShiftForLabel(value);

        final float refreshRate = getRefreshRate();
        views.waterfallView.setExpectedFrameRate(refreshRate);

        final boolean showWaveform =
            getPrefBooleanCompat(R.string.pref_key_waveform_view, R.string.pref_key_waveform_view_landscape, true);
        views.waveformView.setVisibility(showWaveform ? View.VISIBLE : View.GONE);

        // Saved view state is loaded here only on the first call and when the save-state
        // preference is on; onResume loads it again later.
        if (isSaveStateEnabled() && init)
            loadViewState();

        refreshControls();
    }

    private interface LayoutParamsModifier {
        ConstraintLayout.LayoutParams modify(ConstraintLayout.LayoutParams params);
    }

    /**
     * Granting adds the permission step. A denial shows a dialog that cannot be cancelled, ends
     * the session, finishes the activity and resumes the helper with false. A rationale shows a
     * retry dialog that resumes it with true.
     */
    private void requestRecordPermission() {
        permissionHelper.requestPermission(
                Manifest.permission.RECORD_AUDIO,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startupState.add(StartupStep.PermissionGranted);
                    }

                    @Override
                    public void onDenied(final PermissionHelper.PermissionCallbackHolder holder) {
                        final AlertDialog dialog =
                                new AlertDialog.Builder(MainActivityBase.this)
                                        .setCancelable(false)
                                        .setTitle(R.string.dialog_title_permissionIsRejected)
                                        .setMessage(R.string.dialog_message_permissionIsRejected)
                                        .setPositiveButton(R.string.button_label_finish, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                stopSession("Permission denied");
                                                finish();
                                                holder.resume(false);
                                            }
                                        })
                                        .create();
                        showDialog(dialog);
                    }

                    @Override
                    public void onRationale(final PermissionHelper.PermissionCallbackHolder holder) {
                        final AlertDialog dialog =
                                new AlertDialog.Builder(MainActivityBase.this)
                                        .setCancelable(false)
                                        .setTitle(R.string.dialog_title_permissionRequired)
                                        .setMessage(R.string.dialog_message_permissionRequired)
                                        .setPositiveButton(R.string.button_label_retry, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                holder.resume(true);
                                            }
                                        })
                                        .create();
                        showDialog(dialog);
                    }
                });
    }

    @SuppressWarnings("WrongConstant")
    protected void showToast(int message, int duration) {
        showToastText(getString(message), duration);
    }

    @SuppressWarnings("WrongConstant")
    protected void showToastText(final String text, final int duration) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread; any earlier toast is cancelled first so two never
                // stack. The toast is shifted right by half the grid's left margin.
                synchronized (MainActivityBase.this.toastHolder) { // avoid double toasts
                    if (!MainActivityBase.this.toastHolder.isEmpty()) {
                        MainActivityBase.this.toastHolder.get().cancel();
                        MainActivityBase.this.toastHolder.clear();
                    }
                    final Toast toast = Toast.makeText(MainActivityBase.this, text, duration);
                    MainActivityBase.this.toastHolder.set(toast);
                    toast.setGravity(Gravity.CENTER,
                            views.analyzerViews.getGridMarginLeft() / 2, 0);
                    toast.show();
                }
            }
        });
    }

    /**
     * Session callbacks only touch the startup set; its listener decides whether analysis starts
     * or stops.
     */
    @Override
    void onSessionActive() {
        traceArgs();
        startupState.add(StartupStep.ShouldStartAnalysis);
    }

    @Override
    void onSessionInactive() {
        traceArgs();
        startupState.remove(StartupStep.ShouldStartAnalysis);
    }

    /**
     * App settings live in the default shared preferences file, apart from the hint and view state
     * files.
     */
    SharedPreferences getAppPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Autostart defaults to true.
     */
    @Override
    boolean shouldStartSession() {
        return getPrefBoolean(R.string.pref_key_autostart, true);
    }

    /**
     * Remembers whether registerFactory stopped a running session, so onRangeSelected can restart
     * it; the next registerFactory call overwrites it.
     */
    private boolean freqRangeEditing = false;

    /**
     * A confirmed range animates over 800 ms and the range text is updated. The session restarts
     * if the editor had stopped it, whether or not the range was confirmed.
     */
    @Override
    public void onRangeSelected(boolean positive, float freqLeft, float freqRight) {
        if (positive) {
            this.views.analyzerViews
                    .animateFreqRange(freqLeft, freqRight, 800);
            this.views.updateFreqRangeText();
        }
        if (this.freqRangeEditing) startSession("freq range edit");
    }

    /**
     * Pauses a running session while the editor is open and hands the dialog the selected view's
     * full and visible frequency range, plus whether the scale is linear or musical and the A4
     * frequency.
     */
    @Override
    public void registerFactory(FrequencyRangeDialog.ScaleFactory factory) {
        final boolean active = this.getSessionState() == SessionState.ACTIVE;
        this.freqRangeEditing = active;
        if (active)
            stopSession("freq range edit");

        factory.create(
                new FrequencyRangeDialog.FrequencyRange(this.views.analyzerViews.getMinFrequency(),
                        this.views.analyzerViews.getMaxFrequency(),
                        this.views.analyzerViews.getFreqLeft(),
                        this.views.analyzerViews.getFreqRight()),
                new FrequencyRangeDialog.ScaleOptions(
                        this.views.analyzerViews.getFreqScale() == SpectrumView.FreqScale.LINEAR,
                        this.views.analyzerViews.getFreqScale() == SpectrumView.FreqScale.MUSICAL,
                        this.views.analyzerViews.getFreqOfA4()));
    }

    @Override
    @SuppressWarnings("WrongConstant")
    public boolean onContextItemSelected(MenuItem item) {
        // Group 1 holds the delay items made in onCreateContextMenu, whose item id is the delay in
        // seconds.
        if (item.getGroupId() == 1) {
            startScreenshotCountdown(item.getItemId());
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        traceArgs();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logo);

        // ViewRefs needs the content view set just above to find its widgets.
        views = new ViewRefs(this);

        // Estimated rates let the views draw labels before a recorder exists; startAnalysis
        // replaces them with the real values.
        views.analyzerViews.applyAnalysisParams(getMinFreq(), getMaxFreq(), getRefreshRate());
        // Any viewport change updates the waterfall scale, range text, decibel indicator and
        // controls together.
        views.analyzerViews.setBoundsListener(
                new SpectrumView.ScaleBoundsListener() {
                    @Override
                    public void onViewportChanged(SpectrumView view) {
                        views.updateWaterfallScale();
                        views.updateFreqRangeText();
                        views.updateDecibelIndicator();
                        refreshControls();
                    }

                    @Override
                    public void onViewportEdited(SpectrumView view) {
                    }

                    @Override
                    public void onViewportLimit(SpectrumView view) {
                        showToast(R.string.message_zoom_limit, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onGestureWhileLocked(SpectrumView view) {
                        PressFeedback.flashPressed(views.viewLockButton, 400, 1);
                    }
                });

        permissionHelper = new PermissionHelper(this);

        // Each added step is handled on arrival: the welcome step requests permission, the
        // permission step reconfigures analysis, and once all three steps are present analysis
        // starts, a failed start ending the session. Removing any step stops analysis.
        startupState.setListener(new ObservableSet.SetListener<StartupStep>() {
            @Override
            public void onItemAdded(StartupStep item, Set<StartupStep> set) {
                if (item == StartupStep.WelcomeMessageDone) {
                    requestRecordPermission();
                }

                if (item == StartupStep.PermissionGranted) {
                    restartAnalysisIfNeeded();
                }

                if (set.contains(StartupStep.WelcomeMessageDone) &&
                        set.contains(StartupStep.PermissionGranted) &&
                        set.contains(StartupStep.ShouldStartAnalysis))
                {
                    if (!startAnalysis())
                        stopSession("Failed to start");
                }
            }

            @Override
            public void onItemRemoved(StartupStep item, Set<StartupStep> set) {
                stopAnalysis();
            }
        });

        setupListeners();

        // Startup begins here: the tips run first and their completion adds the welcome step,
        // which leads to the permission request.
        showNewFeatureTips(new Runnable() {
            @Override
            public void run() {
                startupState.add(StartupStep.WelcomeMessageDone);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        final int viewId = v.getId();
        if (viewId == views.screenshotButton.getId()) {
            // Each delay becomes a group-1 item whose id is the delay itself: 3, 5 or 10 seconds.
            final int [] secondsArray = new int[] { 3, 5, 10 };
            for (int i = 0; i < secondsArray.length; ++i) {
                final int delay = secondsArray[i];
                menu.add(1, delay, i,
                        getString(R.string.format_screenshot_delay_time, delay));
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    @Override
    protected void onDestroy() {
        // Runs under the activity monitor, as the screenshot and thumbnail methods do, so none of
        // them runs in the middle of teardown.
        synchronized (this) {
            traceArgs();
            dismissDialogs();

            views.countDownView.cancel();
            // The timer is cancelled and cleared, and showScreenshotThumbnail checks isDestroyed
            // before scheduling on it.
            timer.cancel();
            timer = null;

            synchronized (this) {
                if (audioAnalyzer != null) {
                    audioAnalyzer.release();
                    audioAnalyzer = null;
                }
            }

            views.analyzerViews.pauseSelected();
            releaseHelpTips();
            getAppPrefs().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_item_settings) {
            SettingsActivity.startSelf(this);
            return true;
        }

        if (itemId == R.id.menu_item_peak_hold) {
            openSettingsItem(item);
            return true;
        }

        if (itemId == R.id.menu_item_musical_pitch_mode) {
            openSettingsItem(item);
            return true;
        }

        // Add and remove view items are consumed here without action; onPrepareOptionsMenu hides
        // both.
        if (itemId == R.id.menu_item_add_view) {
            return true;
        }

        if (itemId == R.id.menu_item_delete_view) {
            return true;
        }

        if (itemId == R.id.menu_item_waterfall_view) {
            toggleMenuPref(item,
                    selectByOrientation(R.string.pref_key_waterfall_view, R.string.pref_key_waterfall_view_landscape));
            return true;
        }

        if (itemId == R.id.menu_item_waveform_view) {
            toggleMenuPref(item,
                    selectByOrientation(R.string.pref_key_waveform_view, R.string.pref_key_waveform_view_landscape));
            return true;
        }

        if (itemId == R.id.menu_item_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        // While a session runs, help stops it and restarts it when the overlay closes; otherwise
        // help just shows.
        if (itemId == R.id.menu_item_help) {
            if (this.getSessionState() == SessionState.ACTIVE) {
                stopSession("Showing help");
                showHelpOverlay(() -> onHelpClosed());
            } else {
                showHelp();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onHelpClosed() { startSession("Help closed"); }

    @Override
    protected void onPause() {
        traceArgs();
        // View state is written on every pause; whether it is read back depends on the save-state
        // preference.
        persistViewState();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Called each time the menu opens, so the checks always reflect the panes' current
        // visibility.
        menu.findItem(R.id.menu_item_delete_view).setVisible(false);
        menu.findItem(R.id.menu_item_add_view).setVisible(false);

        // Both items are dimmed to 40 percent, and choosing either opens the upgrade dialog.
        tintMenuItem(menu.findItem(R.id.menu_item_peak_hold));
        tintMenuItem(menu.findItem(R.id.menu_item_musical_pitch_mode));

        menu.findItem(R.id.menu_item_waterfall_view).setChecked(
                views.waterfallContainer.getVisibility() == View.VISIBLE);
        menu.findItem(R.id.menu_item_waveform_view).setChecked(
                views.waveformView.getVisibility() == View.VISIBLE);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        traceArgs();
        super.onRestart();
    }

    /**
     * Restores only this screen's view state; recreation saved it through saveViewState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        traceArgs();
        restoreViewState(inState);
    }

    @Override
    protected void onResume() {
        // Stamps the click time, so the stop button ignores taps in the first 100 ms after
        // resuming.
        shouldThrottle(true);
        traceArgs();
        // Runs on every resume, so a changed source or rate takes effect on return from settings.
        restartAnalysisIfNeeded();
        if (isSaveStateEnabled()) loadViewState();
        refreshControls();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        traceArgs();
        super.onSaveInstanceState(outState);
        // Called after the base class, so this screen's keys are added to the same Bundle.
        saveViewState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        traceArgs();

        // Every key except the one named App Restrictions re-applies all preferences.
        if (!"App Restrictions".equals(key))
            applyPreferences(false);

        // A new min or max frequency makes the saved window meaningless, so the saved range and
        // zoom are cleared and the viewport is reset.
        if (getString(R.string.pref_key_max_freq).equals(key) ||
                getString(R.string.pref_key_min_freq).equals(key))
        {
            getViewStatePrefs().edit()
                    .remove(getString(R.string.pref_key_state_freq_left))
                    .remove(getString(R.string.pref_key_state_freq_right))
                    .remove(getString(R.string.pref_key_state_zoom_top))
                    .remove(getString(R.string.pref_key_state_zoom_bottom))
                    .apply();
            views.analyzerViews.setFrozen(false);
        }
    }

    @Override
    protected void onStart() {
        traceArgs();
        super.onStart();
    }

    @Override
    protected void onStop() {
        traceArgs();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        traceArgs();
        super.onWindowFocusChanged(hasFocus);
        // Any focus change, gained or lost, marks the view holder inactive; it never becomes
        // active again.
        views.markInactive();
    }

    /**
     * Icon and title are both set to 40 percent opacity: Math.round(255 * 0.4) is 102. The title
     * colour is white with that alpha.
     */
    private void tintMenuItem(MenuItem item) {
        final Drawable drawable = item.getIcon();
        if (drawable != null)
            drawable.setAlpha(Math.round(255 * 0.4f));
        Spannable spannable = new SpannableString(item.getTitle());
        int color = ColorUtils.setAlphaComponent(0xffffff, Math.round(255 * 0.4f));
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(spannable);
    }

    private boolean isLandscape() {
        // Evaluated once and cached for the life of the activity. A rotation recreates the
        // activity, which refreshes the cache.
        if (landscape == null)
            landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape;
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The flag is added only when keepOn is true and the keep-active preference (default true)
     * allows it; every other case clears it.
     */
    private void setKeepScreenOn(boolean keepOn) {
        if (keepOn && getPrefBoolean(R.string.pref_key_keep_active, true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showFreqRangeEditor(View v) {
        new FrequencyRangeDialog()
                .show(getSupportFragmentManager(), "freqRangeEditor");
    }

    /**
     * Down and move events show the controls and may show the decibel indicator. Returning false
     * leaves the event to the waterfall view itself.
     */
    private boolean onWaterfallTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                showControlsTemporarily();
                views.onTouchEnd();
                break;
        }
        return false;
    }

    /**
     * Runs when the waterfall's decibel range changes, so the indicator shows the new range.
     */
    private void refreshOverlays() {
        views.updateDecibelIndicator();
        views.onTouchEnd();
    }

    private void openColorMapSettings(View v) {
        SettingsActivity.showUpgradeDialog(
                this, getString(R.string.pref_title_waterfall_color),
                AppCompatResources.getDrawable(this, R.drawable.ic_color_map));
    }

    private boolean onScaleTouch(View v, MotionEvent e) {
        showControlsTemporarily();
        return false;
    }

    private boolean onWaveformTouch(View v, MotionEvent e) {
        showControlsTemporarily();
        return false;
    }

    /**
     * Result of chooseSampleRate: sampleRate is the chosen device rate, windowSize the
     * power-of-two FFT size, chunkSize the samples per displayed frame.
     */
    private static class AnalysisConfig {
        final int sampleRate;
        final int windowSize;
        final int chunkSize;

        AnalysisConfig(int sampleRate, int windowSize, int chunkSize) {
            this.sampleRate = sampleRate;
            this.windowSize = windowSize;
            this.chunkSize = chunkSize;
        }
    }
    
    /**
     * Shows every auto-hidden control for the given number of milliseconds.
     */
    private void showControlsFor(int millis) {
        views.autoHideController.showViews(millis);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupButtons() {
        views.startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsTemporarily();
                final boolean active = getSessionState() == SessionState.ACTIVE;
                traceArgs(!active);
                if (active) {
                    // A running session stops only when shouldThrottle allows, that is at least
                    // 100 ms after onResume; starting is never throttled.
                    if (shouldThrottle(false))
                        stopSession("Stop button clicked");
                } else
                    startSession("Start button clicked");
            }
        });

        views.freqRangeText.setOnClickListener((v) -> showFreqRangeEditor(v));

        views.zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlsTemporarily();
                // Zoom-out resets every view's viewport to the frozen full range.
                views.analyzerViews.setFrozen(true);
            }
        });

        views.viewLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean newState = !views.analyzerViews.isScrollLocked();
                views.analyzerViews.setScrollLock(newState);
                refreshControls();
                showControlsTemporarily();
                showToast(newState ? R.string.message_view_locked : R.string.message_view_unlocked,
                        Toast.LENGTH_SHORT);
            }
        });

        views.screenshotButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    showControlsTemporarily();
                return false;
            }
        });

        // A tap while a countdown runs only cancels it; otherwise a screenshot is saved at once.
        // Synchronized so the check and the save act as one step.
        views.screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MainActivityBase.this) {
                    if (!cancelCountdown())
                        saveScreenshot();
                }
            }
        });

        // Returning false leaves the long press unconsumed, so the registered context menu with
        // the delay choices still opens.
        views.screenshotButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cancelCountdown();
                return false;
            }
        });

        registerForContextMenu(views.screenshotButton);

        views.countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown();
            }
        });

        views.concertPitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConcertPitchDialog();
            }
        });

        // Waterfall, colour toggle and waveform touch handlers all return false, so the views
        // still handle their own gestures.
        views.waterfallView.setOnTouchListener((v, e) -> onWaterfallTouch(v, e));

        views.waterfallView.setOnDecibelRangeChangeListener(() -> refreshOverlays());

        views.waterfallColorToggle.setOnClickListener((v) -> openColorMapSettings(v));
        views.waterfallColorToggle.setOnTouchListener((v, e) -> onScaleTouch(v, e));

        views.waveformView.setOnTouchListener((v, e) -> onWaveformTouch(v, e));
    }

    /**
     * Dismisses without animation, since the activity is being destroyed.
     */
    private void releaseHelpTips() {
        HelpTips.dismissCurrentNoAnimation();
    }

    /**
     * Cancels the auto-hide task first so it cannot fire after a manual hide.
     */
    final void hidePictureThumbnail() {
        cancelThumbnailTimer();
        TransitionManager.beginDelayedTransition((ViewGroup)views.screenshotThumbnail.getParent());
        views.screenshotThumbnail.setVisibility(View.GONE);
    }

    private void showControlsTemporarily() {
        showControlsFor(2500);
    }

    /**
     * Buttons get their handlers before applyPreferences runs, and the preference listener is
     * registered last, so the first application of settings does not fire it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {

        setupButtons();

        applyPreferences(true);

        // The switch stores the chosen scale label; the write reaches onSharedPreferenceChanged,
        // which re-applies preferences, and the waterfall scale is updated here directly.
        views.scaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SpectrumView.FreqScale freqScale = isChecked ? SpectrumView.FreqScale.LOG : SpectrumView.FreqScale.LINEAR;

                getAppPrefs().edit()
                        .putString(getString(R.string.pref_key_freq_scale), freqScale.label)
                        .apply();

                views.updateWaterfallScale();
            }
        });

        // Controls stay visible for 5000 ms on launch, double the 2500 ms used after touches.
        showControlsFor(5000);

        // Any touch-down on a spectrum view shows the controls; returning false keeps the view's
        // own gestures working.
        views.analyzerViews.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    showControlsTemporarily();
                return false;
            }
        });

        getAppPrefs().registerOnSharedPreferenceChangeListener(this);
    }
}
