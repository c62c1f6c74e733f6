/*
 * End-to-end tests of the main screen under Robolectric, with AudioRecord fed by a fake source.
 * They cover the microphone permission flow, start and stop, the frame rate indicator, a failing
 * microphone, the scale switch, rotation, view state kept across launches, and settings applied
 * while running. Tests launch through Start, advance the paused looper with Start.run or
 * ShadowLooper, and then read views, preferences and session states. The package-level helpers
 * prefs, spectrum and controller are also used by MainRulesTest. The touch helpers build
 * MotionEvents by hand and advance the looper's clock between them, so gesture timing is set by
 * the test.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.branotix.nobapp.soundanalyzer.free.R;
import jp.branotix.nobapp.soundanalyzer.view.WaterfallView;
import jp.branotix.nobapp.soundanalyzer.view.WaveformView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {

    @After
    public void close() {
        Start.close();
    }

    /**
     * These are the app's default preferences, where tests write settings before or during a run.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static SpectrumView spectrum(Activity activity) {
        // The spectrum view is looked up inside the analyzer container through Start.
        return Start.findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));
    }

    static String text(Activity activity, int id) {
        // The view with this id must be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The controller that drives the activity, as the system drives it when other screens cover it. */
    static ActivityController<?> controller(Activity activity) {
        // This reads a private field of Robolectric's ShadowActivity, so it works only for
        // activities built through an ActivityController.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Delivers the user's answer to the last permission request the way the system does. */
    private static void answerPermission(Activity activity, int result) {
        // Only the last request is answered. The results array holds one entry, matching a request
        // for a single permission.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        final Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        // The answer is dispatched under the "@android:requestPermissions:" key with the request's
        // code and RESULT_OK, so the activity receives it in onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * The dialog must be an AppCompat one and showing, and its title must match.
     */
    private static AlertDialog latestDialog(String title) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /** A double tap on the spectrum zooms in; the looper's clock is advanced as the gesture and its animation take. */
    private static void zoomIn(Activity activity) {
        final View view = spectrum(activity);
        // Each tap's down and up share one down time and are 50 ms apart, and the two taps are 50
        // ms apart. The final second lets the zoom animation finish.
        for (int i = 0; i < 2; i++) {
            final long down = SystemClock.uptimeMillis();
            touch(view, down, MotionEvent.ACTION_DOWN, 300, 100);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(view, down, MotionEvent.ACTION_UP, 300, 100);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    /**
     * The drag uses five moves 20 ms apart, evenly spaced at a fixed x. For y0 = 6 and y1 = 46
     * they go to 14, 22, 30, 38 and 46. A 500 ms hold comes before the up.
     */
    private static void drag(View view, float x, float y0, float y1) {
        final long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y0);
        for (int i = 1; i <= 5; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            touch(view, down, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        touch(view, down, MotionEvent.ACTION_UP, x, y1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // The meta state is 0. The event is recycled after dispatch, so a view must not keep a
        // reference to it.
        final MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void analysisStartsByItselfOnceTheMicrophoneIsAllowed() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        // A first launch shows no tips: the microphone is asked for at once.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No dialog has been shown before the permission is answered.
        assertNull(ShadowDialog.getLatestDialog());
        Start.run(1500);

        // The tolerance is one bin, 44100/4096 ≈ 10.8 Hz, the window chosen for the default full
        // range.
        assertEquals(1000, Start.strongestFrequency(spectrum(activity)), 44100f / 4096);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waterfallViewContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waveformView).getVisibility());
        assertEquals("Stop analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());
        assertTrue(text(activity, R.id.fpsIndicator).endsWith(" fps"));
        // While the analysis runs, the window keeps the screen on.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aSlowMicrophoneShowsTheLowFrameRateIndicator() throws Exception {
        // Delivers its samples at half the real rate: half the expected frames arrive.
        final MainActivity activity = Start.launch(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Each 16-bit sample is 2 bytes, so sizeInBytes / 2 is the sample count.
                    // Sleeping count × 2000 / rate ms takes twice real time: 2940 bytes at 44100
                    // Hz is 1470 samples and a 66 ms sleep.
                    Thread.sleep(sizeInBytes / 2 * 2000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The full size is reported without writing to the buffer.
                return sizeInBytes;
            }
        });
        Start.run(2500);
        // The low-frame-rate indicator is fully opaque.
        assertEquals(1f, activity.findViewById(R.id.lowFrameRateIndicator).getAlpha(), 0);
        final String fps = text(activity, R.id.fpsIndicator);
        // The number is parsed from the text, with " fps" removed.
        assertTrue(fps, Float.parseFloat(fps.replace(" fps", "")) < 20);
    }

    @Test
    public void refusedMicrophoneAsksAgainOnRetryOrFinishes() throws Exception {
        // The activity is built without Start, so the tone source is set here.
        ShadowAudioRecord.setSourceProvider(ToneSource.sine(1000, 0.5));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.run(200);
        final PackageManager pm = activity.getPackageManager();
        // With the rationale flag set, a denial leads to the "Permission required" dialog.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The first request code is kept, so the retry can be shown to be a new request.
        final int firstRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        Start.run(200);
        // No microphone, no analysis, although the session asks for it.
        assertEquals("Start analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());
        final AlertDialog rationale = latestDialog("Permission required");
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(200);
        assertFalse(rationale.isShowing());
        // A different request code shows that the rationale's positive button asked again.
        assertNotEquals(firstRequest, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Without the rationale flag, the next denial leads to the "Permission refused" dialog,
        // and its button finishes the activity.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        Start.run(200);
        latestDialog("Permission refused").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(200);
        assertTrue(activity.isFinishing());
        // An activity built directly is torn down through its controller.
        controller(activity).pause().stop().destroy();
    }

    @Test
    public void anInterruptedPermissionRequestLetsTheNextOneThrough() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.run(200);
        final int firstRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The system answers an interrupted request with empty arrays.
        activity.onRequestPermissionsResult(firstRequest, new String[0], new int[0]);
        // The private request method is called again. A new request code shows that the
        // interrupted request no longer blocks the next one.
        ReflectionHelpers.callInstanceMethod(activity, "requestRecordPermission");
        assertNotEquals(firstRequest, shadowOf(activity).getLastRequestedPermission().requestCode);
        controller(activity).pause().stop().destroy();
    }

    @Test
    public void aMicrophoneThatFailsShowsTheErrorDialogAndStops() throws Exception {
        final MainActivity activity = Start.launch(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Every read returns an error code instead of data.
                return android.media.AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        Start.run(500);
        // The failure brings up an "Error" dialog with this message.
        final AlertDialog dialog = latestDialog("Error");
        assertEquals("The analysis stopped.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the failure the session is STOPPED, not DEAD, and the button offers a start.
        assertEquals(SessionActivity.SessionState.STOPPED, activity.getSessionState());
        assertEquals("Start analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());
    }

    @Test
    public void startStopButtonStopsAndRestartsTheAnalysis() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(1000);
        final ImageButton button = activity.findViewById(R.id.analyzerStartStopButton);
        // Drawables are compared by their constant state, which they share when loaded from the
        // same resource.
        assertSame(activity.getDrawable(R.drawable.ic_pause).getConstantState(), button.getDrawable().getConstantState());

        button.performClick();
        Start.run(500);
        assertEquals(SessionActivity.SessionState.STOPPED, activity.getSessionState());
        assertEquals("Start analysis", button.getContentDescription());
        assertSame(activity.getDrawable(R.drawable.ic_play).getConstantState(), button.getDrawable().getConstantState());
        // A stop by the user is no error.
        assertNull(ShadowDialog.getLatestDialog());
        // The fps text is read and read again 500 ms later. Equal values show that nothing updates
        // it while stopped.
        final String fps = text(activity, R.id.fpsIndicator);
        Start.run(500);
        assertEquals(fps, text(activity, R.id.fpsIndicator));

        button.performClick();
        Start.run(500);
        assertEquals(SessionActivity.SessionState.ACTIVE, activity.getSessionState());
        assertEquals("Stop analysis", button.getContentDescription());
        assertSame(activity.getDrawable(R.drawable.ic_pause).getConstantState(), button.getDrawable().getConstantState());
    }

    @Test
    public void scaleSwitchStoresTheScaleAndTheWaterfallFollows() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        final View scaleSwitch = activity.findViewById(R.id.scaleSwitch);
        final WaterfallView waterfall = activity.findViewById(R.id.waterfallView);
        // After the first click the stored scale and the view are LINEAR, so the scale before it
        // was not linear.
        scaleSwitch.performClick();
        Start.run(1000);
        assertEquals("LINEAR", prefs().getString("freq_scale", null));
        assertEquals(SpectrumView.FreqScale.LINEAR, spectrum(activity).getFreqScale());
        // The waterfall's private logScaleRatio reaches 0 for linear and 1 for log within one
        // second.
        assertEquals(0f, (float) ReflectionHelpers.getField(waterfall, "logScaleRatio"), 0);
        // The peak is still found at 1000 Hz on the linear scale.
        assertEquals(1000, Start.strongestFrequency(spectrum(activity)), 44100f / 4096);

        scaleSwitch.performClick();
        Start.run(1000);
        assertEquals("LOG", prefs().getString("freq_scale", null));
        assertEquals(SpectrumView.FreqScale.LOG, spectrum(activity).getFreqScale());
        assertEquals(1f, (float) ReflectionHelpers.getField(waterfall, "logScaleRatio"), 0);
    }

    @Test
    public void rotationKeepsTheViewport() throws Exception {
        MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        // The view is zoomed and locked, so there is a viewport that rotation could lose.
        zoomIn(activity);
        activity.findViewById(R.id.viewLockButton).performClick();
        final String range = text(activity, R.id.freqRangeIndicator);
        final android.graphics.RectF bounds = spectrum(activity).getZoomingBounds();
        // The full view reads "11 - 22050 Hz", so a different range shows that the zoom took
        // effect.
        assertNotEquals("11 - 22050 Hz", range);

        final List<Activity> created = new ArrayList<>();
        // recreate() makes a new activity instance, and this callback captures it. created.get(0)
        // is the first activity created after registration.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        // The landscape qualifier changes the configuration that the recreated activity reads.
        RuntimeEnvironment.setQualifiers("+land");
        activity.recreate();
        Start.run(1000);
        activity = (MainActivity) created.get(0);
        assertEquals(android.content.res.Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        assertEquals(range, text(activity, R.id.freqRangeIndicator));
        // The zoom bounds, the lock and the running session all survive the rotation.
        assertEquals(bounds, spectrum(activity).getZoomingBounds());
        assertTrue(spectrum(activity).isScrollLocked());
        assertEquals("Stop analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());
    }

    @Test
    public void saveStateKeepsTheViewAcrossLaunches() throws Exception {
        MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        zoomIn(activity);
        activity.findViewById(R.id.viewLockButton).performClick();
        Start.close();
        // Without "save state" a new launch starts from the full view.
        activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        // The range and the lock are back to the full view.
        assertEquals("11 - 22050 Hz", text(activity, R.id.freqRangeIndicator));
        assertFalse(spectrum(activity).isScrollLocked());

        prefs().edit().putBoolean("save_state", true).apply();
        // One second of idling lets the app act on the preference change before the gestures.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        final WaterfallView waterfall = activity.findViewById(R.id.waterfallView);
        // A vertical drag on the waterfall, 40 px down at x = 10, changes its decibel range shift.
        drag(waterfall, 10, 20, 60);
        zoomIn(activity);
        activity.findViewById(R.id.viewLockButton).performClick();
        final WaveformView waveform = activity.findViewById(R.id.waveformView);
        // A tap on the waveform changes its time span.
        waveform.performClick();
        final ViewGroup layout = activity.findViewById(R.id.resizerLayout);
        // The resizer bar is the view right before the waveform in the resizer layout.
        final View resizer = layout.getChildAt(layout.indexOfChild(waveform) - 1);
        // Dragging the bar 40 px down changes the waveform's height.
        drag(resizer, resizer.getWidth() / 2f, 6, 46);
        Start.run(300);
        final String range = text(activity, R.id.freqRangeIndicator);
        final float time = waveform.getWindowTimeMillis();
        // The values read here must come back after the relaunch.
        final float shift = waterfall.getDecibelRange().getShift();
        final int height = waveform.getHeight();
        assertNotEquals("11 - 22050 Hz", range);
        assertNotEquals(0, shift, 0);
        assertNotEquals(100, height);
        Start.close();

        // With "save state" on, the relaunch restores the range, lock, time span, shift and
        // height.
        activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        assertEquals(range, text(activity, R.id.freqRangeIndicator));
        assertTrue(spectrum(activity).isScrollLocked());
        assertEquals(time, ((WaveformView) activity.findViewById(R.id.waveformView)).getWindowTimeMillis(), 0);
        assertEquals(shift, ((WaterfallView) activity.findViewById(R.id.waterfallView)).getDecibelRange().getShift(), 0);
        assertEquals(height, activity.findViewById(R.id.waveformView).getHeight());
    }

    @Test
    public void settingsReachTheMainScreenAtOnce() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        final SpectrumView spectrum = spectrum(activity);
        // The text size before the change is the base for the Large label check.
        final float textSize = ((TextView) activity.findViewById(R.id.fpsIndicator)).getTextSize();
        // All these settings are written while the analysis runs, and the screen must apply them
        // within 300 ms.
        prefs().edit()
                .putString("orientation_mode", "Landscape")
                .putString("decibel_value_base", "CUSTOM")
                .putFloat("custom_decibel_offset", 10f)
                .putString("max_peak_number", "5")
                .putString("smoothness", "0")
                .putString("label_size", "Large")
                .putBoolean("waterfall_view", false)
                .putBoolean("waveform_view", false)
                .putBoolean("keep_active", false)
                .apply();
        Start.run(300);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(SpectrumView.DecibelBase.CUSTOM, spectrum.getDecibelBase());
        assertEquals(10f, spectrum.getCustomDecibelOffset(), 0);
        assertEquals(5, spectrum.getPeakInfoCount());
        assertEquals(0, spectrum.getSmoothness());
        assertEquals(SpectrumView.LabelSize.Large, spectrum.getLabelSize());
        // The Large label size makes the indicator text 1.5 times its earlier size.
        assertEquals(textSize * 1.5f, ((TextView) activity.findViewById(R.id.fpsIndicator)).getTextSize(), 0.01f);
        assertEquals(View.GONE, activity.findViewById(R.id.waterfallViewContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.waveformView).getVisibility());
        // With keep_active off, the keep-screen-on flag is cleared.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The analysis range and rate are written while the settings screen covers the main one.
        controller(activity).pause();
        Start.run(300);
        // The range and rate are written while paused. They take effect after the resume, which
        // restarts the analysis with the new configuration.
        prefs().edit().putString("max_freq", "8000").putString("min_freq", "50").putString("refresh_rate", "60").apply();
        Start.run(300);
        controller(activity).resume();
        Start.run(1000);
        // For a max of 8000 and a min of 50, chooseSampleRate picks 16000 Hz with a 512-sample
        // window, as MainRulesTest shows.
        assertEquals(16000, spectrum.getSampleRate());
        assertEquals("31 - 8000 Hz", text(activity, R.id.freqRangeIndicator));
        assertEquals(60, spectrum.getExpectedFrameRate(), 0.5f);
        // The tolerance is one bin, 16000/512 = 31.25 Hz.
        assertEquals(1000, Start.strongestFrequency(spectrum), 16000f / 512);
    }
}
