/*
 * Drives the main screen's analyzer views with a 1 kHz sine source. It covers spectrum zoom,
 * scroll, fling, pinch, long press and lock, the waterfall's picture and decibel drag, the
 * waveform's time windows, the divider layout and its saved sizes, and the toolbar menu, along
 * with a direct check of NewtonSolver. The touch helpers build MotionEvents with explicit down and
 * event times and dispatch them straight to a view, while idle and Start.run move the paused main
 * looper on so flings, animations, long presses and delayed fades progress. Results are read back
 * from the range text, view getters, drawn bitmaps, shared preferences, toasts and dialogs.
 */
package jp.branotix.nobapp.soundanalyzer;

import static jp.branotix.nobapp.soundanalyzer.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import jp.branotix.nobapp.soundanalyzer.free.R;
import jp.branotix.nobapp.soundanalyzer.view.WaterfallView;
import jp.branotix.nobapp.soundanalyzer.view.WaveformView;
import numeric.NewtonSolver;

/** The analyzer views of the main screen: spectrum gestures, waterfall, waveform, resizers, menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AnalyzerViewsTest {

    /**
     * Runs after every test, so the activity Start launched does not carry into the next test.
     */
    @After
    public void close() {
        Start.close();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, which is
     * what lets flings, animations and timed fades progress between touches.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** One touch event; a gesture carries its own event times, so the detectors see them exactly. */
    private static void touch(View v, long down, long time, int action, float... xy) {
        // xy holds one x, y pair per pointer, so an odd trailing value is ignored; pointer ids
        // equal their indices, 0 to count - 1.
        final int count = xy.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after the coordinates are meta state 0, button state 0, precision 1 by 1,
        // device 0, edge flags 0, source 0 and flags 0; the event is recycled right after
        // dispatch, so it is handed to the view only once.
        final MotionEvent e = MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down at (x0, y0), moved in steps of stepMs to (x1, y1) and lifted. */
    private static void swipe(View v, float x0, float y0, float x1, float y1, int steps, long stepMs) {
        // Move i lands at i / steps of the way, and the up reuses the last move's time, so a
        // gesture lasts steps * stepMs: 10 steps of 50 ms cover 100 px in 500 ms, a slow drag,
        // while 5 steps of 10 ms cover it in 50 ms, which the detectors take as a fling.
        final long down = SystemClock.uptimeMillis();
        touch(v, down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++)
            touch(v, down, down + i * stepMs, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        touch(v, down, down + steps * stepMs, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void doubleTap(View v, float x, float y) {
        // Two 30 ms taps with the second down 90 ms after the first, well inside the platform's
        // double-tap timeout; 700 ms of idling then lets what the double tap started run out.
        final long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t, t + 30, MotionEvent.ACTION_UP, x, y);
        touch(v, t + 90, t + 90, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t + 90, t + 120, MotionEvent.ACTION_UP, x, y);
        idle(700);
    }

    /** Low and high ends of the range text "a - b Hz". */
    private static float[] range(MainActivity activity) {
        // "11 - 22050 Hz" becomes "11 - 22050", splits into "11" and "22050", and parses to {11,
        // 22050}.
        final String[] parts = text(activity, R.id.freqRangeIndicator).replace(" Hz", "").split(" - ");
        return new float[] { Float.parseFloat(parts[0]), Float.parseFloat(parts[1]) };
    }

    private static Bitmap draw(View view) {
        // Draws the view at its laid-out size into an ARGB bitmap so single pixel colours can be
        // read; createBitmap throws on a zero width or height, so the view must already be laid
        // out.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void spectrumGesturesZoomScrollFlingAndTheLockBlocksThem() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        final SpectrumView spectrum = Start.findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));
        final View zoomOut = activity.findViewById(R.id.zoomOutButton);
        final View lock = activity.findViewById(R.id.viewLockButton);
        assertEquals("11 - 22050 Hz", text(activity, R.id.freqRangeIndicator));
        // At the full range the zoom-out button is hidden, not gone, so the layout keeps its
        // place.
        assertEquals(View.INVISIBLE, zoomOut.getVisibility());

        doubleTap(spectrum, 200, 80);
        // The full log width is ln(22050 / 11), about 7.60; a quarter is about 1.90, so the zoomed
        // range spans a ratio of about 6.7.
        float[] r = range(activity);
        // a quarter of the log axis around the tapped frequency
        assertEquals(Math.log(22050 / 11.0) / 4, Math.log(r[1] / r[0]), 0.05);
        assertEquals(View.VISIBLE, zoomOut.getVisibility());

        // A slow 100 px drag to the left moves the view to higher frequencies: the low end more
        // than triples by half again, and the ratio stays within 0.1, so scrolling does not zoom.
        swipe(spectrum, 250, 80, 150, 80, 10, 50);
        idle(500);
        float[] s = range(activity);
        assertTrue(s[0] > r[0] * 1.5);
        assertEquals(r[1] / r[0], s[1] / s[0], 0.1);

        // A 100 px rightward swipe in 50 ms; the range is read at the lift and again 500 ms later,
        // and a low end below 0.8 of the first reading means the motion went on after the finger
        // left.
        swipe(spectrum, 60, 80, 160, 80, 5, 10);
        r = range(activity);
        idle(500);
        s = range(activity);
        assertTrue("a fling goes on after the finger is lifted", s[0] < r[0] * 0.8);

        final long down = SystemClock.uptimeMillis();
        touch(spectrum, down, down, MotionEvent.ACTION_DOWN, 110, 80);
        // The second finger joins at x = 290 as pointer index 1, encoded into the action with the
        // index shift; ten 20 ms moves then spread the fingers from 180 px to 280 px apart.
        touch(spectrum, down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 80, 290, 80);
        for (int i = 1; i <= 10; i++)
            touch(spectrum, down, down + 20 * i, MotionEvent.ACTION_MOVE, 110 - 7 * i, 80, 290 + 3 * i, 80);
        touch(spectrum, down, down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 80, 320, 80);
        touch(spectrum, down, down + 220, MotionEvent.ACTION_UP, 40, 80);
        idle(500);
        r = range(activity);
        assertTrue("pinching out zooms in", r[1] / r[0] < s[1] / s[0] * 0.8);

        // A long press zooms in for as long as the finger stays down.
        final long press = SystemClock.uptimeMillis();
        // The finger stays down for about a second of looper time, which the spectrum treats as a
        // long press that keeps zooming.
        touch(spectrum, press, press, MotionEvent.ACTION_DOWN, 200, 80);
        idle(500);
        Start.run(500);
        touch(spectrum, press, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 80);
        idle(50);
        s = range(activity);
        assertTrue(s[1] / s[0] < r[1] / r[0] * 0.9);
        Start.run(300);
        // Once the finger is up the zoom stops: 300 ms more leaves the low end exactly where it
        // was.
        assertEquals(s[0], range(activity)[0], 0);

        zoomOut.performClick();
        idle(1000);
        // Zoom-out returns to the full range and hides its button again.
        assertEquals("11 - 22050 Hz", text(activity, R.id.freqRangeIndicator));
        assertEquals(View.INVISIBLE, zoomOut.getVisibility());

        doubleTap(spectrum, 200, 80);
        final String zoomed = text(activity, R.id.freqRangeIndicator);
        // Locking announces itself by toast and hides zoom-out; a drag on the locked spectrum then
        // presses the lock button as feedback instead of scrolling, with the press still on at 100
        // ms after the lift and gone by 250 ms.
        lock.performClick();
        idle(100);
        assertEquals("The view is locked.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, zoomOut.getVisibility());
        final long locked = SystemClock.uptimeMillis();
        touch(spectrum, locked, locked, MotionEvent.ACTION_DOWN, 250, 80);
        touch(spectrum, locked, locked + 20, MotionEvent.ACTION_MOVE, 200, 80);
        assertTrue("the lock button flashes", lock.isPressed());
        touch(spectrum, locked, locked + 40, MotionEvent.ACTION_UP, 200, 80);
        idle(100);
        assertTrue("the flash lasts", lock.isPressed());
        idle(150);
        assertFalse(lock.isPressed());
        doubleTap(spectrum, 200, 80);
        // A double tap while locked leaves the range text unchanged.
        assertEquals(zoomed, text(activity, R.id.freqRangeIndicator));
        lock.performClick();
        idle(100);
        assertEquals("The view is unlocked.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, zoomOut.getVisibility());

        // Double taps zoom in up to the limit, which says so; the next one resets the view.
        final int toasts = ShadowToast.shownToastCount();
        // The loop stops at the first new toast or after six double taps; the toast must be the
        // limit message with a range ratio below 2, and the next double tap goes back to the full
        // range.
        for (int i = 0; i < 6 && ShadowToast.shownToastCount() == toasts; i++)
            doubleTap(spectrum, 200, 80);
        assertEquals("You cannot zoom in any further.", ShadowToast.getTextOfLatestToast());
        r = range(activity);
        assertTrue(r[1] / r[0] < 2);
        doubleTap(spectrum, 200, 80);
        assertEquals("11 - 22050 Hz", text(activity, R.id.freqRangeIndicator));
    }

    @Test
    public void newtonSolverFindsTheRootOrReportsTheTrialLimit() {
        // reported holds the index and x the hook receives; it stays 0 while solve converges,
        // because the hook only runs once maxIter steps pass without a small enough step.
        final double[] reported = new double[2];
        final NewtonSolver sqrt2 = new NewtonSolver() {
            @Override protected double value(double x) { return x * x - 2; }
            @Override protected double derivative(double x) { return 2 * x; }
            @Override protected void onTrialLimitExceeded(int i, double x, double fx, double d) {
                reported[0] = i;
                reported[1] = x;
            }
        };
        // From x = 4 Newton's steps for x * x - 2 reach the root to within 1e-6 well before 100
        // iterations.
        assertEquals(Math.sqrt(2), sqrt2.solve(4, 1e-6, 100), 1e-9);
        assertEquals(0, reported[0], 0);
        // With two steps: x = 4 gives f = 14 and d = 14 / 8 = 1.75, so x = 2.25; then f = 3.0625
        // and d = 3.0625 / 4.5, about 0.681, so x is about 1.569. The last d is far above the
        // tolerance, so the hook gets i = 2 and that x.
        final double last = sqrt2.solve(4, 1e-6, 2);
        assertEquals(2, reported[0], 0);
        assertEquals(last, reported[1], 0);
        assertEquals(4 - 14 / 8.0 - (2.25 * 2.25 - 2) / 4.5, last, 1e-12);
        // by default the last x is returned, as the zoom limit without a hook relies on
        final NewtonSolver plain = new NewtonSolver() {
            @Override protected double value(double x) { return x * x - 2; }
            @Override protected double derivative(double x) { return 2 * x; }
        };
        assertEquals(last, plain.solve(4, 1e-6, 2), 0);
    }

    @Test
    public void waterfallShowsTheToneAndItsLabelStripShiftsTheDecibelWindow() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        // Two seconds of run time fill the waterfall with enough rows of the tone to draw it.
        Start.run(2000);
        final WaterfallView waterfall = activity.findViewById(R.id.waterfallView);
        final SpectrumView spectrum = Start.findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));
        final View indicator = activity.findViewById(R.id.decibelRangeIndicator);

        final Bitmap image = draw(waterfall);
        // The label strip on the left is 36 dp, turned into pixels by the screen density; the scan
        // starts past it on one row near the top.
        final int label = Math.round(36 * waterfall.getResources().getDisplayMetrics().density);
        final int row = 4;
        int brightest = label;
        for (int x = label; x < image.getWidth(); x++)
            if (Color.green(image.getPixel(x, row)) > Color.green(image.getPixel(brightest, row))) brightest = x;
        // A column maps to frequency on a log axis: its centre, x + 0.5, measured from the strip's
        // edge as a fraction of the plot width, interpolates geometrically between the left and
        // right frequencies.
        final double freq = spectrum.getFreqLeft() * Math.pow(spectrum.getFreqRight() / spectrum.getFreqLeft(),
                (brightest + 0.5 - label) / (image.getWidth() - label));
        assertEquals(1000, freq, 80);
        // the colour legend: bright at the top of the label strip, dark at its bottom
        final int top = image.getPixel(2, 2), bottom = image.getPixel(2, image.getHeight() - 3);
        // Green weighted by alpha stands for the legend's brightness, and the top must be over
        // four times the bottom.
        assertTrue(Color.green(top) * Color.alpha(top) > 4 * Color.green(bottom) * Color.alpha(bottom));

        final WaterfallView.DecibelRange decibels = waterfall.getDecibelRange();
        // A slow 30 px downward drag on the label strip (x = 10) over 500 ms raises the decibel
        // shift above 5; a double tap on the strip sets it back to 0.
        swipe(waterfall, 10, 20, 10, 50, 10, 50);
        idle(100);
        final float dragged = decibels.getShift();
        assertTrue(dragged > 5);
        doubleTap(waterfall, 10, 40);
        assertEquals(0, decibels.getShift(), 0);
        // A 30 px upward swipe in 30 ms; the shift keeps moving after the lift, dropping by more
        // than 1 within 500 ms, so the strip flings as well.
        swipe(waterfall, 10, 50, 10, 20, 3, 10);
        final float lifted = decibels.getShift();
        idle(500);
        assertTrue(decibels.getShift() < lifted - 1);
        doubleTap(waterfall, 10, 40);

        // Once the window has focus, a touch on the waterfall shows the decibel indicator.
        activity.onWindowFocusChanged(true);
        // The indicator starts fully transparent; a tap in the plot (down, one move on the same
        // spot, up) brings it to full alpha, and after 2.5 s it has faded back to 0.
        assertEquals(0, indicator.getAlpha(), 0);
        swipe(waterfall, 200, 40, 200, 40, 1, 30);
        idle(300);
        assertEquals(1, indicator.getAlpha(), 0);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        idle(2500);
        assertEquals(0, indicator.getAlpha(), 0);
    }

    /**
     * How often the drawn curve crosses the line at a quarter of the waveform's height. A draw hands
     * the new samples to the view's worker, which builds the next curve off the main thread: the
     * wait lets it finish the curve that the screen's last draw asked for.
     */
    private static int crossings(WaveformView waveform) throws InterruptedException {
        Thread.sleep(100);
        final Bitmap image = draw(waveform);
        int runs = 0;
        boolean inRun = false;
        for (int x = 0; x < image.getWidth(); x++) {
            // A column counts as bright when red on the quarter-height row is over 128; runs grows
            // only on a dark-to-bright change, so each bright stretch counts once.
            final boolean bright = Color.red(image.getPixel(x, image.getHeight() / 4)) > 128;
            if (bright && !inRun) runs++;
            inRun = bright;
        }
        return runs;
    }

    @Test
    public void waveformShowsTheToneAndATapCyclesItsTimeWindow() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(1000);
        final WaveformView waveform = activity.findViewById(R.id.waveformView);
        // Taps cycle the window 13, 4.2, 42 ms and back to 13; a 1 kHz tone has one period per
        // millisecond, so 13 ms gives about 26 crossings. Start.run after each tap lets new
        // samples arrive and the curve be rebuilt.
        for (float expected : new float[] { 13, 4.2f, 42 }) {
            assertEquals(expected, waveform.getWindowTimeMillis(), 0);
            // the curve crosses a line twice per period of the 1 kHz tone
            assertEquals(2 * expected, crossings(waveform), 3);
            swipe(waveform, 100, 20, 100, 20, 1, 30);
            Start.run(500);
        }
        assertEquals(13, waveform.getWindowTimeMillis(), 0);

        // A capture hold keeps the curve while samples go on arriving.
        waveform.setCaptureTime(60_000);
        Start.run(500);
        assertEquals(26, crossings(waveform), 3);
    }

    /** Drags the divider at index of the resizer layout by dy, as a finger on the screen. */
    private static void dragDivider(ViewGroup layout, int index, int dy) {
        final long down = SystemClock.uptimeMillis();
        // The touch lands 6 px below the top of the child at index, across the layout's middle,
        // which is where the test takes the divider to be.
        final float x = layout.getWidth() / 2f, y = layout.getChildAt(index).getTop() + 6;
        touch(layout, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            // Four 30 ms moves with 30 ms of idling after each, so the layout can run between
            // moves; the up comes at 150 ms.
            touch(layout, down, down + 30 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f);
            idle(30);
        }
        touch(layout, down, down + 150, MotionEvent.ACTION_UP, x, y + dy);
        idle(100);
    }

    @Test
    public void draggingAResizerChangesTheViewSizesKeptPerOrientation() throws Exception {
        MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        ViewGroup layout = activity.findViewById(R.id.resizerLayout);
        // The spectrum starts at 160. Dragging divider 1 down by 40 gives it 200 and leaves the
        // waterfall at 40.
        assertEquals(160, layout.getChildAt(0).getHeight());
        dragDivider(layout, 1, 40);
        assertEquals(200, layout.getChildAt(0).getHeight(), 1);
        assertEquals(40, layout.getChildAt(2).getHeight(), 1);
        // The waterfall shrinks to its minimum of 24 dp, then the spectrum gives the rest.
        dragDivider(layout, 3, -30);
        // Dragging divider 3 up by 30 takes 16 from the waterfall, 40 down to its 24 floor, and
        // the other 14 from the spectrum, 200 to 186, while the waveform grows from 100 to 130.
        assertEquals(186, layout.getChildAt(0).getHeight(), 1);
        assertEquals(24, layout.getChildAt(2).getHeight(), 1);
        final int waveformHeight = layout.getChildAt(4).getHeight();
        assertEquals(130, waveformHeight, 1);

        // The waterfall's weight is kept to compare with the relaunched layout.
        final float waterfallWeight = ((LinearLayoutCompat.LayoutParams) layout.getChildAt(2).getLayoutParams()).weight;

        // With "save state" on, a new launch in the same orientation shows the same sizes; the
        // other orientation keeps its own.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("save_state", true).apply();
        Start.close();
        activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        layout = activity.findViewById(R.id.resizerLayout);
        // Only the waterfall's weight is stored, next to the spectrum's weight from the layout.
        assertEquals(waterfallWeight, ((LinearLayoutCompat.LayoutParams) layout.getChildAt(2).getLayoutParams()).weight, 0);
        // The waveform comes back at 130, matching the saved portrait size.
        assertEquals(waveformHeight, layout.getChildAt(4).getHeight());

        Start.close();
        RuntimeEnvironment.setQualifiers("+land");
        activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        layout = activity.findViewById(R.id.resizerLayout);
        // In landscape the waveform starts at its default of 100; dragging divider 3 up by 10
        // makes it 110.
        assertEquals(100, layout.getChildAt(4).getHeight());
        dragDivider(layout, 3, -10);
        Start.close();
        // Read after close, when the sizes have been written: the landscape key holds 110 and the
        // portrait key still holds the earlier 130.
        final SharedPreferences state = activity.getSharedPreferences("prefs_view_state", 0);
        assertEquals(110, state.getInt("state_waveform_view_size_landscape", 0));
        assertEquals(waveformHeight, state.getInt("state_waveform_view_size", 0));
    }

    @Test
    public void menuTogglesTheViewsOpensScreensAndLockedItemsOpenTheUpgradeDialog() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu();
        final View waterfall = activity.findViewById(R.id.waterfallViewContainer);
        final View waveform = activity.findViewById(R.id.waveformView);
        // Both view items start checked, matching the visible waterfall and waveform.
        assertTrue(menu.findItem(R.id.menu_item_waterfall_view).isChecked());
        assertTrue(menu.findItem(R.id.menu_item_waveform_view).isChecked());

        menu.performIdentifierAction(R.id.menu_item_waterfall_view, 0);
        menu.performIdentifierAction(R.id.menu_item_waveform_view, 0);
        idle(100);
        assertEquals(View.GONE, waterfall.getVisibility());
        assertEquals(View.GONE, waveform.getVisibility());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean("waterfall_view", true));
        assertFalse(prefs.getBoolean("waveform_view", true));
        // Toggling both items hides both views and stores false for each; rebuilding the menu then
        // shows the waterfall item unchecked from that stored state.
        activity.invalidateOptionsMenu();
        idle(100);
        assertFalse(menu.findItem(R.id.menu_item_waterfall_view).isChecked());
        menu.performIdentifierAction(R.id.menu_item_waterfall_view, 0);
        idle(100);
        assertEquals(View.VISIBLE, waterfall.getVisibility());
        assertTrue(menu.findItem(R.id.menu_item_waterfall_view).isChecked());

        menu.performIdentifierAction(R.id.menu_item_settings, 0);
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // its item just started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menu_item_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        for (int id : new int[] { R.id.menu_item_peak_hold, R.id.menu_item_musical_pitch_mode }) {
            final CharSequence title = menu.findItem(id).getTitle();
            final ForegroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
            // A greyed title carries a colour span with alpha 102 of 255, about 40 percent;
            // choosing that item opens the upgrade dialog under the same title.
            assertEquals("greyed", 102, Color.alpha(spans[0].getForegroundColor()));
            menu.performIdentifierAction(id, 0);
            idle(100);
            assertUpgradeDialog(title.toString());
        }
        activity.findViewById(R.id.waterfallColorMapToggleButton).performClick();
        idle(100);
        assertUpgradeDialog("Waterfall colour map");
        // The locked colour-map button opens the upgrade dialog and leaves the colour map at
        // green.
        assertEquals("green", ((WaterfallView) activity.findViewById(R.id.waterfallView)).getColorMap().name);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void aTallerSpectrumClampsItsDecibelViewToTheNewLimits() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        final SpectrumView spectrum = Start.findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));
        // On the 360 by 800 dp screen, a slow 280 px upward drag leaves the bottom at -95 dB and
        // moves the zoom top above 0.3.
        swipe(spectrum, 200, 300, 200, 20, 10, 50);
        idle(500);
        assertEquals(-95, spectrum.getYBottom(), 0.01);
        final float zoomTop = spectrum.getZoomTop();
        assertTrue(zoomTop > 0.3f);
        // Without waterfall and waveform the spectrum grows, its default dB range widens and the
        // scrollable limits shrink: the bottom is clamped, the top stays.
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu();
        menu.performIdentifierAction(R.id.menu_item_waterfall_view, 0);
        menu.performIdentifierAction(R.id.menu_item_waveform_view, 0);
        idle(500);
        // After both views are hidden, zoom top and bottom read the same as before within the
        // tolerances.
        assertEquals(zoomTop, spectrum.getZoomTop(), 1e-6);
        assertEquals(-95, spectrum.getYBottom(), 0.01);
    }

    private static void assertUpgradeDialog(String title) {
        // Takes the most recently shown dialog, checks its title and the fixed upgrade message,
        // then dismisses it so the next check finds a fresh one.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("This feature is in the full edition. Upgrade to use it.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }
}
