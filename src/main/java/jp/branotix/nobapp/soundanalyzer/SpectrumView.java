/*
 * Draws a power spectrum as a curve over a decibel-by-frequency grid, with an optional peak-hold
 * curve, labelled peaks and touch navigation. Frames arrive through pushSpectrumData, which blends
 * them into SpectrumBuffer and PeakHoldBuffer under the view lock, hands peak detection to a
 * single-thread executor and asks for a redraw. drawSpectrum then paints a cached bitmap of grid
 * and axis labels, then the curves, then the peak labels on top. The viewport is
 * freqLeft/freqRight in Hz plus zoomTop/zoomBottom as fractions of a size-dependent default dB
 * range. Gestures, flings, drag-zoom and viewport animations change it through setFreqRange and
 * setDecibelRange, invalidate the bitmap and report to a BoundsListener.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import capture.CaptureAwareView;

import jp.branotix.nobapp.soundanalyzer.free.R;

import util.ArrayStats;
import numeric.NewtonSolver;

import spectrum.WindowFunction;

public class SpectrumView extends View implements CaptureAwareView {
    /**
     * Chooses which value setDecibelBase copies into decibelOffset: 0 for CEILING,
     * DYNAMIC_RANGE_DB for FLOOR, and customDecibelOffset for CUSTOM.
     */
    enum DecibelBase {
        CEILING, FLOOR, CUSTOM;

        public static final DecibelBase DEFAULT = CEILING;
    }

    enum FreqScale {
        LOG("LOG"), LINEAR("LINEAR"), MUSICAL("MUSICAL");

        public static FreqScale DEFAULT = LOG;

        public final String label;

        private FreqScale(final String label) {
            this.label = label;
        }

        /**
         * Linear search by label text; a label that matches no constant, null included, returns
         * defaultValue instead of throwing as valueOf would.
         */
        public static FreqScale fromLabel(final String label, final FreqScale defaultValue) {
            for (final FreqScale scale : FreqScale.values()) {
                if (scale.label.equals(label)) {
                    return scale;
                }
            }
            return defaultValue;
        }
    }

    /**
     * Not thrown here: setZoomRange builds one only to pass to CrashLogger.recordException, then
     * falls back to the zoom range 0..1.
     */
    public static class InvalidZoomRangeException extends RuntimeException {
        InvalidZoomRangeException(final String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Passed to CrashLogger.recordException by setFreqRange when the requested range does not
     * overlap the measurable range; the view then shows the full range.
     */
    public static class InvalidFreqRangeException extends RuntimeException {
        InvalidFreqRangeException(final String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Passed to CrashLogger.recordException by setDecibelRange when the requested range misses the
     * scrollable range; the view then falls back to the default dB range.
     */
    public static class InvalidDecibelRangeException extends RuntimeException {
        InvalidDecibelRangeException(final String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown from the onTrialLimitExceeded callbacks of the root finders in solveParamForFreq and
     * solveLogLimit, so a failed solve propagates out of zoomAt.
     */
    public static class TrialLimitException extends RuntimeException {
        public TrialLimitException(String detailMessage) {
            super("Trial limit: " + detailMessage);
        }
    }

    /**
     * Natural log of 2, used in drawPeakLabel to turn a natural-log frequency ratio into octaves.
     */
    private static final double LN_2 = Math.log(2);
    /**
     * Evaluates to 10 * log10(32767), about 45.15 dB; setDecibelBase uses it as decibelOffset for
     * DecibelBase.FLOOR.
     */
    private static final float DYNAMIC_RANGE_DB = (float) Math.log10(0x7fff) * 10;
    /**
     * Indexed by note number mod 12 starting at C. Each entry is two characters so peak labels
     * keep a fixed width in the monospace text paint; formatNoteLabel trims the padding for axis
     * labels.
     */
    private static final String NOTE_NAMES[] = new String[] { "C ", "C#", "D ", "D#", //
            "E ", "F ", "F#", "G ", "G#", "A ", "A#", "B " //
    };
    /**
     * Pixel size a TextView gives to 1 sp of text, so label spacing and padding follow the user's
     * font scale as well as screen density.
     */
    private final float textDipUnit = this.measureTextScale(1.0f);
    /**
     * Pixels per dip from the display density; field initializers run after the View constructor,
     * so getContext and getResources are usable here.
     */
    private final float dipUnit = this.dipToPx(1.0f);
    private final Paint gridPaint = new Paint();
    private final Paint dbGridPaint = new Paint();
    private final Paint freqGridPaint = new Paint();
    private final Paint labelPaint = new Paint();
    private final Paint unusedPaint = null;
    private final Paint labelFillPaint = new Paint();
    /**
     * Line, fill and text paints for the live spectrum; initPaints replaces the default colours
     * set by the LabelPaints constructor.
     */
    private final LabelPaints spectrumPaints = new LabelPaints(this.getContext());
    private final LabelPaints peakPaints = new LabelPaints(this.getContext());
    /**
     * Stays null until resetBuffers runs; drawCurve then draws a flat line, and drawPeaks returns
     * early.
     */
    private SpectrumBuffer spectrumBuffer = null;
    private int sampleRate = 44100;
    private float expectedFrameRate = 45;
    /**
     * The window's length is the FFT size, so the bin count is length / 2 + 1 (513 for 1024) and
     * the bin spacing is sampleRate / length.
     */
    private WindowFunction windowFunction = AudioAnalyzer.createWindow(1024);
    /**
     * Smoothing level for computeSmoothingFactor; 0 turns smoothing off, so each frame replaces
     * the previous one.
     */
    private int smoothness = 2;
    /**
     * Animates weights between scales; each animation step invalidates the grid bitmap so the axis
     * labels cross-fade, and the final step also calls refreshView so peaks are reprocessed for
     * the settled scale.
     */
    private final SmoothSelector<FreqScale> freqScaleValue = //
            new SmoothSelector<FreqScale>(FreqScale.LOG) {
                @Override
                protected void onAnimationUpdate(final boolean finished) {
                    SpectrumView.this.invalidateBitmap();
                    if (finished) {
                        SpectrumView.this.refreshView();
                    }
                }
            };
    private DecibelBase decibelBase = DecibelBase.DEFAULT;
    private float decibelOffset = 0; // dB offset from reference level
    private float customDecibelOffset = 0; // dB offset of custom reference level
    /**
     * zoomTop and zoomBottom are fractions of the default dB range, 0 at its top and 1 at its
     * bottom; they may go past 0..1 as far as getScrollableYZoomRange allows.
     */
    private float zoomTop = 0;
    private float zoomBottom = 1;
    /**
     * Field order matters: sampleRate and windowFunction are set above, so this is 44100 / 1024,
     * about 43.07 Hz, and freqRight is 22050 Hz.
     */
    private float freqLeft = this.getMinFrequency();
    private float freqRight = this.getMaxFrequency();
    /**
     * False makes the next drawSpectrum call ensureBitmap, which redraws grid and axis labels into
     * spectrumBitmap.
     */
    private boolean bitmapValid = false;
    private Bitmap spectrumBitmap = null;
    private final Canvas bitmapCanvas = new Canvas();
    private int gridLeftMargin;
    private int gridBottomMargin;
    /**
     * Upper limit on labels per buffer; 0 or less skips peak drawing and makes pushSpectrumData
     * redraw without scheduling peak processing.
     */
    private int peakInfoCount = 3;
    private LabelSize labelSize = LabelSize.DEFAULT;
    private boolean paused = true;
    private boolean dimmerEnabled = false;
    private BoundsListener boundsListener = null;
    private Animator scrollAnimator;
    /**
     * Seconds a peak is held; any value above 0 enables peak hold, and an infinite value holds
     * peaks until reset.
     */
    private float peakHoldTime = 0.0f;
    private PeakHoldBuffer peakBuffer = null;
    private float[] spectrumValues = null;
    private float freqOfA4 = 440;
    private boolean scrollLocked = false;
    private FreqScale lastNonMusicalFreqScale = null;
    /**
     * pushSpectrumData stops redrawing while the current time is before this; Long.MIN_VALUE means
     * no capture window is active.
     */
    private long dimmerUntilMillis = Long.MIN_VALUE;
    /**
     * These three caches depend on the grid size; resetRangeCaches clears them when the view is
     * resized.
     */
    private YRange defaultYRangeCache = null;
    private YRange scrollableYRangeCache = null;
    private ZoomRange scrollableYZoomCache = null;
    /**
     * 0 means no frame has been seen yet, and computeSmoothingFactor then uses expectedFrameRate
     * instead of a measured rate.
     */
    private long lastFrameNanos = 0;
    /**
     * One worker thread, so refreshPeaksAsync calls run one after another, in order, never in
     * parallel.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final TickGenerator dbTicks = TickGenerator.createLinear();
    /**
     * Multiplied by the grid height in drawDbGrid, this gives how many 20-dip steps fit in it (600
     * px at density 3 gives 10); the tick generator receives that value.
     */
    private final float dbLineSpacing = 1.0f / (20f * this.dipUnit);
    private final float dbLabelSpacing = 1.0f / (42f * this.textDipUnit);
    private final TickGenerator linearTicks = TickGenerator.createLinear();
    private final TickGenerator logTicks = TickGenerator.createLog();
    private final TickGenerator.MusicalTickGenerator musicalTicks = TickGenerator.createMusical();
    /**
     * Multiplied by the grid width in drawTickSet, this gives how many 15-dip steps fit across it;
     * the label spacing below does the same with 56 text units.
     */
    private final float freqLineSpacing = 1.0f / (15f * this.dipUnit);
    private final float freqLabelSpacing = 1.0f / (56f * this.textDipUnit);
    /**
     * Holds the x fraction of each bin so drawCurve does not redo the log mapping for every bin on
     * every frame.
     */
    private final BinPositionCache binPositions = new BinPositionCache(this);
    private final Path curvePath = new Path();
    private float[] curveLevels = null;
    /**
     * A 6-dip circle around the origin, translated to each peak in drawPeakLabel.
     */
    private final Path circlePath = new Path();
    /**
     * Holds the running viewport animator; access goes through its own lock so animateViewport and
     * cancelAnimationSlot do not race on it.
     */
    private final ValueWrapper<ValueAnimator> animationSlot = new ValueWrapper<>();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Drives long-press zoom: each timer tick calls zoomAt at the last touch point with a factor
     * of about 1.023 (2x per second). When zoomAt refuses, the tracker is marked finished.
     */
    private final DragTracker dragTracker = new DragTracker(2f, new DragTracker.DragListener() {
        @Override
        public boolean onDrag(final float x, final float y, final double decayPerFrame) {
            return SpectrumView.this.zoomAt(x, y, (float) decayPerFrame, false);
        }
    });

    /**
     * The circle is built here because its radius needs dipUnit, which is ready once field
     * initializers have run.
     */
    public SpectrumView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.circlePath.addCircle(0, 0, 6 * this.dipUnit, Path.Direction.CW);
        this.initPaints();
        this.gestureDetector = new GestureDetector(this.getContext(), //
                new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), //
                new ScaleListener());
    }

    /**
     * Keeps the span and viewport from the start of the pinch, so each onScale computes the new
     * range from those start values rather than from the last step, and rounding errors do not add
     * up.
     */
    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float startSpanX, startSpanY;
        private float startFreqLow, startFreqHigh;
        private float startYTop, startYBottom;

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            if (SpectrumView.this.isScrollLocked()) {
                return false;
            }
            final float width = SpectrumView.this.getGridClientWidth();
            final float height = SpectrumView.this.getGridClientHeight();
            final float centerX = detector.getFocusX() - SpectrumView.this.gridLeftMargin;
            final float centerY = detector.getFocusY();
            final float spanX = detector.getCurrentSpanX();
            final float spanY = detector.getCurrentSpanY();
            // Ratios against the start span; only the axis whose span changed more is scaled. When
            // the ratio of changes is 1.5 or less the pinch counts as horizontal: a change of 100
            // px in X and 120 px in Y gives 1.2, so only X scales. If neither span changed, the
            // ratio is NaN and only Y keeps its ratio, which is then 1.
            float scaleX = spanX / this.startSpanX;
            float scaleY = spanY / this.startSpanY;
            // scale only along the dominant pinch direction
            if (Math.abs((spanY - this.startSpanY) / (spanX - this.startSpanX)) <= 1.5f) {
                scaleY = 1f;
            } else {
                scaleX = 1f;
            }
            boolean freqUpdated = false;
            // The focus point stays fixed: the new edges sit at (c - c/s)/width and (c + (width -
            // c)/s)/width of the start range. With width 1000, c 500 and s 2 these are 0.25 and
            // 0.75, the middle half.
            if (scaleX != 1f) {
                // calculate freqLow and freqHigh from scaleX:
                final float freqLow = Math.max(
                        SpectrumView.this.interpolateFreq((centerX - centerX / scaleX) / width,
                                this.startFreqLow, this.startFreqHigh),
                        SpectrumView.this.getMinFrequency());
                final float freqHigh = Math.min(
                        SpectrumView.this.interpolateFreq((centerX + (width - centerX) / scaleX) / width,
                                this.startFreqLow, this.startFreqHigh),
                        SpectrumView.this.getMaxFrequency());
                // zooming out is always allowed, zooming in only while the span is wide enough:
                if ((scaleX < 1f)//
                        || (SpectrumView.this.freqSpanInBins(freqHigh, freqLow, freqHigh) >= 15f)) {
                    // Reached when zooming out, or when the new range still spans at least 15 bins
                    // at its right edge as measured by freqSpanInBins.
                    SpectrumView.this.setFreqRange(freqLow, freqHigh, false);
                    freqUpdated = true;
                }
            }
            boolean dbUpdated = false;
            if (scaleY != 1f) {
                final YRange yRange = SpectrumView.this.getScrollableYRange();
                // Same focus-fixed mapping as for frequency, but on the start dB edges, clamped to
                // the scrollable dB range; zoom-in is accepted only while the grid shows at most
                // 30 dip per dB.
                final float dbHigh = Math.min(
                        SpectrumView.this.fractionToDb((centerY - centerY / scaleY) / height,
                                this.startYTop, this.startYBottom),
                        yRange.top);
                final float dbLow = Math.max(
                        SpectrumView.this.fractionToDb((centerY + (height - centerY) / scaleY) / height,
                                this.startYTop, this.startYBottom),
                        yRange.bottom);
                // zooming out is always allowed, zooming in only up to 30 dip per dB:
                if ((scaleY < 1f) || (SpectrumView.this.dipPerDecibel(dbHigh, dbLow) <= 30f)) {
                    SpectrumView.this.setDecibelRange(dbHigh, dbLow, false);
                    dbUpdated = true;
                }
            }
            // The bitmap is rebuilt only when an axis actually changed, so a refused zoom-in costs
            // no redraw.
            if (freqUpdated || dbUpdated) {
                SpectrumView.this.invalidateBitmap();
                SpectrumView.this.refreshView();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            if (SpectrumView.this.isScrollLocked()) {
                SpectrumView.this.notifyScaleLocked();
                return false;
            }
            this.startSpanX = detector.getCurrentSpanX();
            this.startSpanY = detector.getCurrentSpanY();
            this.startFreqLow = SpectrumView.this.freqLeft;
            this.startFreqHigh = SpectrumView.this.freqRight;
            this.startYTop = SpectrumView.this.getYTop();
            this.startYBottom = SpectrumView.this.getYBottom();
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            if (SpectrumView.this.isScrollLocked()) {
                return;
            }
            SpectrumView.this.notifyViewportChanged();
        }
    }

    /**
     * Passes false to setProcessed on both trackers; drawPeaks reprocesses a tracker only while
     * isProcessed() is false, so peaks follow the new viewport on the next draw.
     */
    private void refreshView() {
        this.refreshBuffers(false);
    }

    /**
     * force is handed to setProcessed as is: true lets drawPeaks keep the current peaks, false
     * makes it recompute them.
     */
    private void refreshBuffers(final boolean force) {
        if (this.spectrumBuffer != null) {
            this.spectrumBuffer.peaks.setProcessed(force);
        }
        if (this.peakBuffer != null) {
            this.peakBuffer.spectrum.peaks.setProcessed(force);
        }
        this.invalidate();
    }

    /**
     * Runs on the executor thread; the view lock keeps drawSpectrum, which is synchronized, from
     * reading the trackers mid-update, and postInvalidate is used because this is not the UI
     * thread.
     */
    private void refreshPeaksAsync() {
        synchronized (this) {
            this.updatePeakRange(this.spectrumBuffer);
            if (this.isPeakHoldEnabled()) {
                this.updatePeakRange(this.peakBuffer.spectrum);
            }
        }
        this.postInvalidate();
    }

    private void updatePeakRange(final SpectrumBuffer buffer) {
        // Dividing by the minimum frequency, which equals the bin spacing, turns Hz into bin
        // units: 43.07 Hz becomes 1.0 and 1000 Hz about 23.2.
        final float freqFromBin0Normalised = this.freqLeft / this.getMinFrequency();
        final float freqToBin0Normalised = this.freqRight / this.getMinFrequency();
        buffer.peaks.logScaleWeight = 1f - this.freqScaleValue.getWeight(FreqScale.LINEAR);
        buffer.peaks.process(buffer.values, freqFromBin0Normalised, freqToBin0Normalised,
                this.zoomBottom - this.zoomTop, this.paused);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private float[] lastTouchPoint = null;

        /**
         * True only while the down event is the one recorded by exceedsSlopAndRecord, which means
         * the current scroll has already passed the slop; any new down point clears the record.
         */
        private boolean isSameTouchPoint(final MotionEvent e_down) {
            if ((this.lastTouchPoint != null)
                    && //
                    ((this.lastTouchPoint[0] == e_down.getX()) //
                            && (this.lastTouchPoint[1] == e_down.getY()))) {
                return true;
            } else {
                // the touch point changed
                this.lastTouchPoint = null;
                return false;
            }
        }

        private boolean exceedsSlopAndRecord(final MotionEvent e_down, final MotionEvent e_current) {
            final float dx = e_down.getX() - e_current.getX();
            final float dy = e_down.getY() - e_current.getY();
            // Squared distance of at least 100 means the finger moved 10 px or more from the down
            // point; the down point is then recorded so later onScroll calls of this gesture skip
            // the check.
            if (dx * dx + dy * dy >= 100f) {
                this.lastTouchPoint = new float[] { e_down.getX(), e_down.getY() };
                return true;
            }
            return false;
        }

        @Override
        public synchronized boolean onScroll(
                final MotionEvent e_down, // first down pos
                final MotionEvent e_current, // current pos
                final float distanceX,
                final float distanceY) {
            // Until the finger has moved 10 px, scroll events are ignored; when the slop is first
            // passed while locked, the listener is told once.
            if (!this.isSameTouchPoint(e_down)) {
                if (this.exceedsSlopAndRecord(e_down, e_current)){
                    if (SpectrumView.this.isScrollLocked()) {
                        SpectrumView.this.notifyScaleLocked();
                    }
                } else {
                    return false;
                }
            }
            if (SpectrumView.this.isScrollLocked()) {
                return false;
            }
            float dx = distanceX;
            float dy = distanceY;
            // Snaps near-axis movement: a slope of 1/3 or less scrolls only horizontally, above 3
            // only vertically, and anything between keeps both axes. dx of 0 gives an infinite
            // slope and scrolls vertically only; both 0 gives NaN, matches neither branch and
            // scrolls by zero.
            final float dir = Math.abs(dy/dx);
            if (dir <= 1f/3f) {
                // slope into horizontal
                dy = 0f;
            } else if (dir > 3f) {
                // slope into vertical
                dx = 0f;
            }
            SpectrumView.this.scrollGridBy(dx,dy);
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e_down, // first down pos
                final MotionEvent e_up, // last up pos
                final float velocityX,
                final float velocityY) {
            if (SpectrumView.this.isScrollLocked()) {
                return false;
            }
            float vx = velocityX;
            float vy = velocityY;
            // Same snapping as onScroll, applied to the fling velocity before flingScroll.
            final float dir = Math.abs(vy/vx);
            if (dir <= 1f/3f) {
                // slope into horizontal
                vy = 0f;
            } else if (dir > 3) {
                // slope into vertical
                vx = 0f;
            }
            SpectrumView.this.flingScroll(vx,vy);
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            if (SpectrumView.this.isScrollLocked()) {
                SpectrumView.this.notifyScaleLocked();
                return false;
            }
            if (!SpectrumView.this.zoomInAt(e.getX(), e.getY(), true)) {
                SpectrumView.this.resetViewport(true);
            }
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            if (SpectrumView.this.isScrollLocked()) {
                SpectrumView.this.notifyScaleLocked();
                return;
            }
            SpectrumView.this.startDragAt(e.getX(), e.getY());
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            if (super.onSingleTapUp(e)) {
                return true;
            } else {
                return SpectrumView.this.performClick();
            }
        }
    }

    /**
     * A java.util.Timer thread fires every PERIOD_MS and posts frameTask to a Handler, so
     * listener.onDrag runs on the looper of the thread that created the tracker, here the one that
     * built the view.
     */
    private static class DragTracker {
        interface DragListener {
            boolean onDrag(float x, float y, double decayPerFrame);
        }

        /**
         * Math.round(1000 / 30) gives 33 ms, about 30 ticks a second.
         */
        private static final int PERIOD_MS = Math.round(1000f / 30f);
        private final DragListener listener;
        float lastX = 0f, lastY = 0f;
        float deltaX = 0f, deltaY = 0f;
        private Timer timer = null;
        private final Handler handler = new Handler(Looper.myLooper());
        private boolean finished = false;
        private final double decayPerFrame;
        private final Runnable frameTask = new Runnable() {
            @Override
            public void run() {
                if (!DragTracker.this.listener.onDrag(DragTracker.this.lastX,
                        DragTracker.this.lastY, DragTracker.this.decayPerFrame)) {
                    DragTracker.this.finished = true;
                }
            }
        };

        DragTracker(final float decayPerSecond, final DragListener listener) {
            // Spreads the per-second factor over the ticks: 1000 / 33 is about 30.3 ticks, so 2^(1
            // / 30.3) is about 1.0231 per tick.
            this.decayPerFrame = Math.pow(decayPerSecond, 1.0 / (1000.0 / PERIOD_MS));
            this.listener = listener;
        }

        synchronized boolean isFinished() {
            return this.finished;
        }

        synchronized boolean isRunning() {
            return this.timer != null;
        }

        /**
         * The delta is taken from the previous position, so the first move after startTimer is
         * measured from the press point.
         */
        synchronized void updatePosition(final float x, final float y) {
            this.deltaX = x - this.lastX;
            this.deltaY = y - this.lastY;
            this.lastX = x;
            this.lastY = y;
        }

        /**
         * Any earlier timer is cancelled first, so only one timer posts frames; the first tick has
         * no delay.
         */
        synchronized void startTimer(final float x, final float y) {
            this.stopTimer();
            this.finished = false;
            this.lastX = x;
            this.lastY = y;
            this.timer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    synchronized (DragTracker.this) {
                        DragTracker.this.handler.post(DragTracker.this.frameTask);
                    }
                }
            };
            this.timer.schedule(task,0, PERIOD_MS);
        }

        synchronized void stopTimer() {
            if (this.isRunning()) {
                this.timer.cancel();
                this.timer = null;
            }
        }
    }

    /**
     * The listener hears about the edit at the start of the drag, before any zoom step.
     */
    private void startDragAt(final float x, final float y) {
        this.dragTracker.startTimer(x, y);
        this.notifyViewportEdited();
    }

    private void stopDragTracking() {
        this.dragTracker.stopTimer();
    }

    /**
     * Holds smoothed power per bin and the PitchTracker that finds peaks in it; floor is the level
     * reset() fills in.
     */
    private static class SpectrumBuffer {
        public void reset(){
            Arrays.fill(this.values, this.floor);
        }
        public SpectrumBuffer(final int size, final float peakFloor, final PitchTracker peakTracker) {
            this.size = size;
            this.values = new float[size];
            this.peaks = peakTracker;
            this.floor = peakFloor;
        }

        public final int size;
        public final float[] values;
        public final PitchTracker peaks;
        private final float floor;

        /**
         * Exponential smoothing: new = old * (1 - s) + input * s. With old 0.2, input 1.0 and s
         * 0.25 the result is 0.4; s of 1 copies the input outright. A length other than size
         * throws, and the tracker is marked for reprocessing.
         */
        public void update(final float[] newValues, final float smoothness) {
            final int newSize = newValues.length;
            if (newSize != this.size) {
                throw new RuntimeException("Assertion error with length of powerSpectrum");
            } else if (smoothness == 1f) {
                System.arraycopy(newValues, 0, this.values, 0, this.size);
            } else {
                for (int i = 0; i < this.size; i++) {
                    this.values[i] = this.values[i] * (1 - smoothness) + newValues[i] * smoothness;
                }
            }
            this.peaks.setProcessed(false);
        }
    }

    /**
     * Keeps a per-bin maximum with the time it was set, so peaks stay until peakHoldTime has
     * passed and then decay toward the live spectrum.
     */
    private static class PeakHoldBuffer {
        final int size;
        final SpectrumBuffer spectrum;
        final long[] peakTimes;

        PeakHoldBuffer(final int size, final float floor, final PitchTracker peakTracker) {
            this.size = size;
            this.spectrum = new SpectrumBuffer(size, floor, peakTracker);
            this.peakTimes = new long[size];
            // Starts with floor values and Long.MIN_VALUE times, so the first update overwrites
            // any bin its input meets or exceeds.
            this.reset();
        }

        void reset(){
            this.spectrum.reset();
            Arrays.fill(this.peakTimes, Long.MIN_VALUE);
        }

        /** Updates peak buffer with given data
         *
         * @param newValues 1x size, new spectrum data
         * @param smoothness [0..1] ratio of current spectrum to get smooth line
         * @param peakHoldTimeInSec time until released
         */
        void update(final float[] newValues, final float smoothness, final float peakHoldTimeInSec) {
            final long nowTime = System.currentTimeMillis();
            final float[] values = this.spectrum.values;
            // Peaks set before heldTime are released. An infinite hold uses Long.MIN_VALUE so
            // nothing is older, and a hold of 2 s at now T releases a peak set at T - 2500 ms.
            final long heldTime = Float.isInfinite(peakHoldTimeInSec) ?
            Long.MIN_VALUE :
            nowTime - Math.round(peakHoldTimeInSec * 1000);
            // Three cases per bin: a value at or above the held one replaces it and restarts its
            // timer; an older held value above the input decays once released; a peak time in the
            // future, after the wall clock moved back, restarts the bin from the input.
            for (int i = 0; i < this.peakTimes.length; i++) {
                if (values[i] <= newValues[i]){
                    // new peak values
                    values[i] = newValues[i];
                    this.peakTimes[i] = nowTime;
                } else if (nowTime >= this.peakTimes[i]){
                    // still held
                    if (this.peakTimes[i] < heldTime) {
                        // released
                        values[i] = values[i] * (1 - smoothness) + newValues[i] * smoothness;
                    }
                } else {
                    // clock turned to the past
                    values[i] = newValues[i];
                    this.peakTimes[i] = nowTime;
                }
            }
            this.spectrum.peaks.setProcessed(false);
        }
    }

    public synchronized void setBoundsListener(final BoundsListener listener) {
        this.boundsListener = listener;
    }

    private synchronized void notifyViewportChanged() {
        if (this.boundsListener != null) {
            this.boundsListener.onViewportChanged(this);
        }
    }

    private synchronized void notifyViewportEdited() {
        if (this.boundsListener != null) {
            this.boundsListener.onViewportEdited(this);
        }
    }

    /**
     * Not sent when drag-zoom stopped itself at the zoom limit (tracker running but finished), so
     * a long press that reaches the end does not report the limit again.
     */
    private synchronized void notifyViewportLimit() {
        if (this.boundsListener != null) {
            if (this.dragTracker.isRunning() && this.dragTracker.isFinished()) {
                // the drag stopped because animation reached end.
                return;
            }
            this.boundsListener.onViewportLimit(this);
        }
    }

    /**
     * Only listeners that implement ScaleBoundsListener receive this call; a plain BoundsListener
     * gets nothing.
     */
    private synchronized void notifyScaleLocked() {
        if (this.boundsListener instanceof ScaleBoundsListener) {
            ((ScaleBoundsListener) this.boundsListener).onGestureWhileLocked(this);
        }
    }

    public void resetViewport(final boolean animated) {
        // Compares exact floats with the default edges so a viewport already at default does not
        // start an animation; otherwise it animates to fractions 0..1 of the full frequency range
        // and the default dB range.
        final YRange range = this.getDefaultYRange();
        final float yTop = this.getYTop();
        final float yBottom = this.getYBottom();
        if ((this.freqLeft == this.getMinFrequency())
                && (this.freqRight == this.getMaxFrequency())
                && (yTop == range.top)
                && (yBottom == range.bottom)) {
            // already reset
            return;
        }
        this.animateViewport(0f, 1f, range.top, range.bottom, //
                animated ? 500 : 0, false);
    }

    private void cancelAnimations() {
        this.cancelScrollAnimation();
        this.cancelAnimationSlot();
    }

    private void cancelScrollAnimation() {
        if (this.scrollAnimator != null) {
            this.scrollAnimator.cancel();
        }
    }

    private void cancelAnimationSlot(){
        synchronized (this.animationSlot) {
            if (!this.animationSlot.isEmpty()) {
                this.animationSlot.get().cancel();
            }
        }
    }

    public void animateFreqRange(final float freqLow, final float freqHigh, final long duration) {
        // Converts the Hz edges to fractions of the full range with the current scale blend and
        // keeps the current dB edges.
        this.animateViewport(
                this.freqToX(freqLow), this.freqToX(freqHigh),
                this.getYTop(), this.getYBottom(), duration, false);
    }

    private void initPaints() {
        // The fill colour is the line colour with its green channel scaled by 0.7; it is used for
        // the dimmed look while paused.
        this.spectrumPaints.setColors( //
                0xff22dd22,
                Color.argb(Color.alpha(0xff22dd22), //
                    Color.red(0xff22dd22), //
                    Math.round(0.7f * Color.green(0xff22dd22)), //
                    Color.blue(0xff22dd22)),
                0xff00ff00);
        // Also runs on configuration change and label size change, because text sizes and grid
        // margins are scaled by labelSize; the margins change the grid, hence the bitmap
        // invalidation at the end.
        this.spectrumPaints.setTextSize(this.labelSize);
        this.gridPaint.setColor(Color.WHITE);
        this.gridPaint.setAlpha(196);
        this.gridPaint.setStrokeWidth(1f);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.dbGridPaint.setColor(Color.WHITE);
        this.dbGridPaint.setStrokeWidth(1.0f);
        this.dbGridPaint.setStyle(Paint.Style.STROKE);
        this.freqGridPaint.setColor(Color.WHITE);
        this.freqGridPaint.setStrokeWidth(1.0f);
        this.freqGridPaint.setStyle(Paint.Style.STROKE);
        this.labelPaint.setColor(Color.WHITE);
        this.labelPaint.setTextSize(this.labelSize.getScaledDimension(this.getContext(), R.dimen.grid_label_text_size));
        this.labelPaint.setTypeface(Typeface.MONOSPACE);
        // The peak fill colour is the peak line colour with its red channel scaled by 0.7, keeping
        // the same alpha.
        this.peakPaints.setColors( //
                0x80dd4466,
                Color.argb(Color.alpha(0x80dd4466), //
                    Math.round(0.7f * Color.red(0x80dd4466)), //
                    Color.green(0x80dd4466), //
                    Color.blue(0x80dd4466)),
                0xffdd4466);
        this.peakPaints.setTextSize(this.labelSize);
        this.labelFillPaint.setStyle(Paint.Style.FILL);
        this.gridLeftMargin =
                (int) Math.ceil(this.labelSize.getScaledDimension(this.getContext(), R.dimen.grid_left_margin));
        this.gridBottomMargin =
                (int) Math.ceil(this.labelSize.getScaledDimension(this.getContext(), R.dimen.grid_bottom_margin));
        this.invalidateBitmap();
    }

    /**
     * The caches depend on the grid size, so they are rebuilt here; a zoom range outside the new
     * limits is clamped, then the bitmap is redrawn and the listener told.
     */
    private synchronized void resetRangeCaches() {
        this.defaultYRangeCache = null;
        this.scrollableYRangeCache = null;
        this.scrollableYZoomCache = null;
        final ZoomRange zoomRange = this.getScrollableYZoomRange();
        if ((this.zoomTop < zoomRange.min) || (this.zoomBottom > zoomRange.max)) {
            this.setZoomRange(Math.max(this.zoomTop, zoomRange.min), Math.min(this.zoomBottom, zoomRange.max), false);
        }
        this.invalidateBitmap();
        this.notifyViewportChanged();
    }

    private synchronized void resetBuffers() {
        // Bin count is half the window plus one, 513 for a 1024 window. The floor is 10^(bottom /
        // 5), the inverse of drawCurve's 5 * log10, so reset bins draw at the bottom of the
        // scrollable range (10^-19 for -95 dB).
        final int size = this.getWindowSize() / 2 + 1;
        final float floor = (float) Math.pow(10,  this.getScrollableYRange().bottom / 5f);
        // Buffers are rebuilt only when missing or sized wrongly; callers that change trackers set
        // them to null first to force new ones.
        if ((this.spectrumBuffer == null) || (this.spectrumBuffer.size != size)) {
            final PitchTracker peaks = PitchTracker.create(this.windowFunction,
                    this.peakInfoCount, this.expectedFrameRate);
            this.spectrumBuffer = new SpectrumBuffer(size, floor, peaks);
        }
        if (this.isPeakHoldEnabled()) {
            if ((this.peakBuffer == null)
                    || (this.peakBuffer.size != size)) {
                final PitchTracker peaks = PitchTracker.create(this.windowFunction,
                        this.peakInfoCount, this.expectedFrameRate);
                this.peakBuffer = new PeakHoldBuffer(size, floor, peaks);
                // With smoothness 1 and hold 0 every bin is either at or below its input or
                // already released, so this copies the live spectrum into the new peak buffer.
                this.peakBuffer.update(this.spectrumBuffer.values, 1.0f, 0.0f);
            }
        } else {
            // Dropping the buffer when hold is off lets isPeakHoldEnabled and a null check decide
            // whether the peak curve is drawn.
            this.peakBuffer = null;
        }
    }

    private void ensureBitmap(final int width, final int height) {
        // A new bitmap is made only when the size changed; the old one is recycled first. A zero
        // or negative area, as before layout, leaves no bitmap, and drawSpectrum then draws curves
        // straight onto the canvas.
        if ((this.spectrumBitmap == null) //
                || (this.spectrumBitmap.getWidth() != width)//
                || (this.spectrumBitmap.getHeight() != height)) {
            if (this.spectrumBitmap != null) {
                this.spectrumBitmap.recycle();
            }
            this.spectrumBitmap = null;
            this.bitmapValid = false;
            if (width * height > 0) {
                this.spectrumBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            this.bitmapCanvas.setBitmap(this.spectrumBitmap);
        }
        if (this.spectrumBitmap != null) {
            // Clearing to transparent each time keeps old grid lines from showing through after
            // the viewport moves.
            this.bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            this.drawAxes(this.bitmapCanvas);
            this.drawGridFrame(this.bitmapCanvas);
            this.bitmapValid = true;
        }
    }

    private void drawGridFrame(final Canvas canvas) {
        // The half-pixel insets centre the 1-px stroke on whole pixels so the frame stays sharp.
        canvas.drawRect(this.gridLeftMargin + 0.5f, 0.5f, //
            canvas.getWidth() - 0.5f, canvas.getHeight() - this.gridBottomMargin - 0.5f, //
            this.gridPaint);
    }

    private void drawAxes(final Canvas canvas) {
        final float padding = 5 * this.textDipUnit;
        this.drawDbGrid(canvas, padding);
        this.drawAxisLabels(canvas, padding);
        this.bitmapValid = true;
    }

    private void drawAxisLabels(final Canvas canvas, final float padding) {
        if (this.isMusicalScale()) {
            this.musicalTicks.setReferenceHz(this.freqOfA4);
        }
        // All three tick sets are drawn at their scale weights, so during an animated scale change
        // two sets cross-fade; the musical set needs the A4 reference before its ticks are
        // generated.
        this.drawTickSet(canvas, padding, this.musicalTicks, this.freqScaleValue.getWeight(FreqScale.MUSICAL));
        this.drawTickSet(canvas, padding, this.linearTicks, this.freqScaleValue.getWeight(FreqScale.LINEAR));
        this.drawTickSet(canvas, padding, this.logTicks, this.freqScaleValue.getWeight(FreqScale.LOG));
    }

    private void drawTickSet(final Canvas canvas, final float padding, final TickGenerator ticks, final float blend) {
        // A weight of 0 means the scale is not shown at all.
        if (blend == 0f) {
            return;
        }
        final int w = this.getWidth();
        final int h = this.getHeight();
        final float x0 = this.gridLeftMargin;
        final float xMax = w - this.gridLeftMargin;
        final float yMax = h - this.gridBottomMargin;
        final float textSize = this.labelPaint.getTextSize();
        final float shadowSize = textSize * 0.8f;
        // draw "Hz":
        final boolean musical = ticks == this.musicalTicks;
        // Only linear and log sets draw the "Hz" mark; during a switch between them it is drawn
        // twice at their two alphas.
        if (!musical) {
            this.labelPaint.setTextAlign(Paint.Align.RIGHT);
            this.labelPaint.setAlpha(150);
            canvas.drawText("Hz",
                    w - padding, yMax - padding, this.labelPaint);
        }

        final float minLineSpacing = this.freqLineSpacing * xMax;
        final float minLabelSpacing = this.freqLabelSpacing * xMax;

        final TickGenerator.Tick tick = new TickGenerator.Tick();

        // Two passes with different spacings: dense grid lines first, then sparser labels. Musical
        // ticks carry their own fraction; the others are mapped by freqToPixelX.
        ticks.setRange(minLineSpacing, this.freqLeft, this.freqRight);
        while (ticks.nextTick(tick)) {
            final float x = x0 + xMax * //
                    (musical ? (float) tick.fraction : //
                            this.freqToPixelX((float) tick.value));
            // Labelled lines are drawn brighter than minor ones, and both are scaled by the blend
            // weight so a fading scale fades its lines too.
            final int maxAlpha = tick.labelled ? 64 : 24;

            this.freqGridPaint.setAlpha(Math.round(maxAlpha   * blend));
            canvas.drawLine(x, 0, x, yMax, this.freqGridPaint);
        }

        ticks.setRange(minLabelSpacing, this.freqLeft, this.freqRight);
        while (ticks.nextTick(tick)) {
            final float x = x0 + xMax
                    * (musical ? (float) tick.fraction : this.freqToPixelX((float) tick.value));
            final int maxAlpha = tick.labelled ? 250 : 150;
            final String label = musical ? formatNoteLabel((float) tick.value) : formatFreqLabel((float) tick.value);
            this.labelPaint.setTextAlign(Paint.Align.CENTER);
            this.labelPaint.setAlpha(Math.round(maxAlpha * blend));
            canvas.drawText(label,
                    x, yMax + padding + shadowSize, this.labelPaint);
        }
    }

    private static String formatFreqLabel(final float freq) {
        // Examples: 2000 gives "2k", 1500 gives "1.5k", 1250 gives "1.25k", and 1234 gives "1234".
        if (freq >= 1000f) {
            if (freq % 1000f == 0f) {
                return String.format(Locale.US, "%dk", (int) freq / 1000);
            }
            if (freq % 100f == 0f) {
                return String.format(Locale.US, "%.1fk", freq / 1000f);
            }
            if (freq % 10f == 0f) {
                return String.format(Locale.US, "%.2fk", freq / 1000f);
            }
            return String.valueOf((int) freq);
        }
        // Below 1000 Hz, fractions are kept only under 100 Hz: 12.5 gives "12.5", while 150.5 is
        // truncated to "150".
        if ((freq % 1f != 0f) && !(freq >= 100f)) {
            return String.valueOf(freq);
        }
        return String.valueOf((int) freq);
    }

    private static String formatNoteLabel(final float cents) {
        // The input is cents above C0. 5700 gives note 57, octave 4 and index 9, "A4". floor keeps
        // negative notes right: note -1 gives octave -1 and index 11, "B-1".
        final int noteNumber = Math.round(cents / 100f);
        final int octave = (int) Math.floor(noteNumber / 12.0);
        final String noteName = NOTE_NAMES[noteNumber - octave * 12].trim();
        return String.format(Locale.US, "%s%d", noteName, octave);
    }

    private void drawDbGrid(final Canvas canvas, final float padding) {
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        final float x0f = this.gridLeftMargin;
        final float yMax = h - this.gridBottomMargin;
        final float textSize = this.labelPaint.getTextSize();
        final float shadowSize = textSize * 0.8f;
        final TickGenerator ticks = this.dbTicks;

        // The "dB" mark is drawn before the empty-grid check, so it shows even when there is no
        // room for a grid.
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.labelPaint.setAlpha(150);
        canvas.drawText("dB",
                x0f + padding, padding + shadowSize, this.labelPaint);

        if (yMax <= 0f) { // no grid area
            return;
        }

        final float minLineSpacing = this.dbLineSpacing * yMax;
        final float minLabelSpacing = this.dbLabelSpacing * yMax;

        final TickGenerator.Tick tick = new TickGenerator.Tick();

        // draw grid lines:
        final float yTop = this.getYTop();
        final float yBottom = this.getYBottom();

        // Tick values are in displayed dB (offset applied); dbRelativeToOffset turns them back
        // into the unoffset scale that dbToFraction uses.
        ticks.setRange(minLineSpacing, this.applyDbOffset(yBottom), this.applyDbOffset(yTop));
        while (ticks.nextTick(tick)) {
            final float y = yMax * this.dbToFraction(this.dbRelativeToOffset((float) tick.value));
            // Lines on the top or bottom edge are skipped because the frame already draws there.
            if ((0 < y) && (y < yMax)) {
                this.dbGridPaint.setAlpha(tick.labelled ? 64 : 24);
                canvas.drawLine(x0f, y, w, y, this.dbGridPaint);
            }
        }

        // draw text labels:
        ticks.setRange(minLabelSpacing, this.applyDbOffset(yBottom), this.applyDbOffset(yTop));
        while (ticks.nextTick(tick)) {
            final float db = (float) tick.value;
            final float y = this.dbToFraction(this.dbRelativeToOffset(db)) * yMax;
            final int dbx10 = Math.round(db * 10);
            // One decimal is shown only for fractional values: -32.5 becomes -325 tenths, which is
            // not a multiple of 10, so "-32.5"; -30 gives "-30".
            final String dbString = dbx10 % 10 == 0 ? String.valueOf(dbx10 / 10) : String.valueOf(dbx10 / 10f);
            this.labelPaint.setTextAlign(Paint.Align.RIGHT);
            this.labelPaint.setAlpha(tick.labelled ? 250 : 150);
            canvas.drawText(dbString,
                    x0f - padding, y + shadowSize / 2, this.labelPaint);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // The dB caches and zoom limits depend on the grid size, so they are rebuilt before the
        // bitmap; refreshBuffers(true) keeps the current peaks.
        this.resetRangeCaches();
        this.invalidateBitmap();
        this.refreshBuffers(true);
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.initPaints();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the scale animation, viewport animations and the drag timer, so none of them calls
        // back into a detached view.
        this.freqScaleValue.reset();
        this.cancelAnimations();
        this.stopDragTracking();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The dimmed fill paint applies only while paused, as the comment below notes.
        super.onDraw(canvas);
        // The dimmed look is used only while paused. Captures always draw the normal line.
        this.drawSpectrum(canvas, this.dimmerEnabled && this.paused);
    }

    @Override
    public boolean getWatermarkBounds(final Rect rect) {
        // The watermark area is the grid interior, excluding the axis label margins.
        rect.set(this.gridLeftMargin, 0, this.getWidth(), this.getHeight() - this.gridBottomMargin);
        return true;
    }

    @Override
    public void setCaptureTime(final long durationMillis) {
        // A duration of zero or less leaves any earlier capture window as it was.
        if (durationMillis > 0) {
            this.dimmerUntilMillis = System.currentTimeMillis() + durationMillis;
        }
    }

    @Override
    public synchronized void drawForCapture(final Canvas canvas) {
        this.drawSpectrum(canvas, false);
    }

    public synchronized void drawSpectrum(final Canvas canvas, final boolean dimmed) {
        // Synchronized with pushSpectrumData and refreshPeaksAsync, so buffers are not replaced
        // while being drawn.
        final int w = this.getWidth();
        final int h = this.getHeight();
        if (!this.bitmapValid) {
            this.ensureBitmap(w, h);
        }
        if (this.spectrumBitmap != null) {
            canvas.drawBitmap(this.spectrumBitmap, 0, 0, null);
        }
        // One list for both buffers, so spectrum labels are pushed below peak-hold labels rather
        // than drawn over them; all boxes are returned to the pool afterwards.
        final List<LabelBox> labelBoxes = new ArrayList<>();
        // peaks:
        if (this.isPeakHoldEnabled() && (this.peakBuffer != null)) {
            this.drawCurve(canvas, w, h, this.peakBuffer.spectrum.values, //
                    dimmed ? this.peakPaints.fillPaint : this.peakPaints.linePaint);
            this.drawPeaks(canvas, w, h, this.peakBuffer.spectrum, this.peakPaints.textPaint, labelBoxes);
        }
        // spectrum curve:
        this.drawCurve(canvas, w, h, this.spectrumBuffer != null ? this.spectrumBuffer.values : null, //
            dimmed ? this.spectrumPaints.fillPaint : this.spectrumPaints.linePaint);
        // peak labels:
        this.drawPeaks(canvas, w, h, this.spectrumBuffer, this.spectrumPaints.textPaint, labelBoxes);
        for (final LabelBox labelBox : labelBoxes) {
            LabelBox.recycle(labelBox);
        }
    }

    /**
     * Holds the view weakly; positions are fractions of the grid width, recomputed only when the
     * bin count, linear weight or visible frequency range changes.
     */
    private static class BinPositionCache {
        private final WeakReference<SpectrumView> view;
        private float[] values = null;
        private float cachedFreqLeft = 0f;
        private float cachedFreqRight = 0f;
        private float cachedScale = 1f;

        BinPositionCache(final SpectrumView view) {
            this.view = new WeakReference<>(view);
        }

        float[] getPositions() {
            final SpectrumView view = this.view.get();
            final int size = view.spectrumBuffer.size;
            // Only the linear weight is compared because freqToPixelX uses only that weight;
            // musical and log both map as log.
            final float linearBlend = view.freqScaleValue.getWeight(FreqScale.LINEAR);
            if ((this.values == null) || (this.values.length != size)
                    || (this.cachedScale != linearBlend)
                    || (this.cachedFreqLeft != view.freqLeft)
                    || (this.cachedFreqRight != view.freqRight)) {
                this.values = new float[size];
                for (int i = 0; i < size; i++) {
                    // Bin 0 is 0 Hz, whose log is negative infinity, so in log mode its position
                    // is negative infinity and drawCurve checks for it.
                    final float freq = view.binToFreq(i);
                    this.values[i] = view.freqToPixelX(freq);
                }
                this.cachedFreqLeft = view.freqLeft;
                this.cachedFreqRight = view.freqRight;
                this.cachedScale = linearBlend;
            }
            return this.values;
        }
    }

    private void drawCurve(final Canvas canvas, final int w, final int h,
            final float[] values, final Paint paint) {
        final int x0 = this.gridLeftMargin;
        final int yMax = h - this.gridBottomMargin;
        canvas.save();
        canvas.clipRect(x0 + 1, 0, w - 1, yMax, Region.Op.INTERSECT);
        if (values == null) {
            // flat line on the bottom
            final float y = this.dbToFraction(this.getScrollableYRange().bottom) * yMax;
            // Without data the curve is a flat line at the bottom of the scrollable range, usually
            // below the visible grid.
            canvas.drawLine(x0, y, w, y, paint);
        } else {
            final int n = values.length;
            if ((this.curveLevels == null) || (this.curveLevels.length != n)) {
                this.curveLevels = new float[n];
            }
            for (int i = 0; i < n; i++) {
                // Levels are 5 * log10(power) plus the display offset; the same scale sets the
                // reset floor in resetBuffers.
                this.curveLevels[i] = 5 * (float) Math.log10(values[i]) + this.decibelOffset;
            }
            final float[] xs = this.binPositions.getPositions();
            if (xs.length != n) {
                throw new AssertionError("xs.length != n");
            }
            // Starts at the bin at or left of the grid's left edge. At 44100 Hz and 1024 points, a
            // left edge of 1000 Hz is bin 23.2, so drawing starts at bin 23.
            final int i0 = Math.max(0, (int) Math.floor(this.freqToBin(this.freqFromPixelX(0))));
            if (i0 < n - 1) {
                float xm, xi = xm = 0f;
                // In log mode bin 0 sits at negative infinity, so it starts at x 0 instead.
                if (xs[i0] != Float.NEGATIVE_INFINITY) {
                    xi = (w - x0) * xs[i0];
                }
                // Math.min turns a positive-infinity y, from a zero power value, into
                // Float.MAX_VALUE, which Path accepts.
                this.curvePath.moveTo(x0 + xi, Math.min(this.dbToFraction(this.dbRelativeToOffset(this.curveLevels[i0])) * yMax, Float.MAX_VALUE));
                float ym = Float.NEGATIVE_INFINITY; // the highest level among merged bins
                // Stops after the first point past the right edge, so the line runs all the way to
                // the edge while bins further right are skipped.
                for (int i = i0 + 1; (i < n) && (xi < w - x0); i++) {
                    xm = (w - x0) * xs[i];
                    // ym keeps the highest level since the last emitted point, so a narrow peak
                    // among merged bins is not lost.
                    if (this.curveLevels[i] > ym) {
                        ym = this.curveLevels[i];
                    }
                    // added point:
                    if ((int) xm > (int) xi + 2) { // merge bins closer than a few pixels into one point
                        // A point is emitted only when the whole-pixel x passes the last emitted
                        // one by more than 2: from 100.4, a bin at 102.9 merges and one at 103.1
                        // is emitted.
                        xi = xm;
                        final float y = this.dbToFraction(this.dbRelativeToOffset(ym)) * yMax;
                        // A level of negative infinity (from a zero value) gives a y of positive
                        // infinity, which cannot be passed to Path. The point is sent far off the
                        // bottom instead, and the clip rect hides it.
                        if (y < Float.POSITIVE_INFINITY) {
                            this.curvePath.lineTo(x0 + xi, y);
                        } else {
                            this.curvePath.lineTo(x0 + xi, Float.MAX_VALUE);
                        }
                        ym = Float.NEGATIVE_INFINITY;
                    }
                }
            }
            canvas.drawPath(this.curvePath, paint);
            // The Path is reused, so it must be emptied after each draw or the next curve would
            // add to this one.
            this.curvePath.reset();
        }
        canvas.restore();
    }

    public int getGridMarginLeft() {
        return this.gridLeftMargin;
    }

    public int getGridMarginBottom() {
        return this.gridBottomMargin;
    }

    /**
     * Integer rectangle for peak labels, recycled through a static pool to avoid an allocation per
     * label per frame.
     */
    private static class LabelBox {
        /**
         * This pool is not synchronized. drawSpectrum and drawForCapture both hold the view lock
         * while they use it.
         */
        private static final List<LabelBox> pool = new ArrayList<>();
        int left;
        int top;
        int right;
        int bottom;

        LabelBox() {
            this.reset();
        }

        int height() {
            return this.bottom - this.top;
        }

        void reset() {
            this.left = 0;
            this.top = 0;
            this.right = 0;
            this.bottom = 0;
        }

        boolean overlaps(final LabelBox other) {
            // Compares twice the centre distance with the summed sizes, i.e. centre distance
            // against half the summed sizes. The test is strict, so boxes 0..10 and 10..20 touch
            // without overlapping.
            return (Math.abs(this.left + this.right - (other.left + other.right))
                    < (this.width() + other.width()))
                    && (Math.abs(this.top + this.bottom - (other.top + other.bottom))
                            < (this.height() + other.height()));
        }

        void offset(final int dx, final int dy) {
            this.left += dx;
            this.right += dx;
            this.top += dy;
            this.bottom += dy;
        }

        void set(final int left, final int top, final int right, final int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        int width() {
            return this.right - this.left;
        }

        private static LabelBox obtain() {
            // Takes from the end of the pool so the removal does not shift the list.
            return pool.isEmpty() ? new LabelBox() : pool.remove(pool.size() - 1);
        }

        private static void recycle(final LabelBox labelBox) {
            pool.add(labelBox);
        }
    }

    private float fractionToDb(float frac, final float dbTop, final float dbBottom) {
        // Fraction 0 is the top and 1 the bottom: with top 0 dB and bottom -70 dB, 0.25 gives
        // -17.5 dB.
        return (float) ((1.0 - frac) * (dbTop - dbBottom) + dbBottom);
    }

    private float dbToFraction(final float db) {
        return this.fractionOf(db, this.getYTop(), this.getYBottom());
    }

    private float fractionOf(final float value, final float valueMax, final float valueMin) {
        // Inverse of fractionToDb: valueMax gives 0, valueMin gives 1, and values outside the
        // range give fractions outside 0..1.
        return (float) (1.0 - (value - valueMin) / (valueMax - valueMin));
    }

    private float freqToFraction(final float freq, final float minFreq, final float maxFreq) {
        return this.freqToFractionBlend(freq, minFreq, maxFreq, this.freqScaleValue.getWeight(FreqScale.LINEAR));
    }

    /**
     * Returns a fraction of the visible range, 0 at freqLeft and 1 at freqRight, not pixels;
     * callers multiply by the grid width.
     */
    private float freqToPixelX(final float freq) {
        return this.freqToFraction(freq, this.freqLeft, this.freqRight);
    }

    private float freqToX(final float freq) {
        // Fraction of the full measurable range, used to place the viewport inside it.
        return this.freqToXWithScale(freq, this.freqScaleValue.getWeight(FreqScale.LINEAR));
    }

    private float freqToXWithScale(final float freq, final float linearBlend) {
        return this.freqToFractionBlend(
                freq, this.getMinFrequency(), this.getMaxFrequency(), linearBlend);
    }

    private float freqToFractionBlend(
            final float freq, final float minFreq, final float maxFreq, final float linearBlend) {
        // Linear and log positions are mixed by the linear weight. For 1000 Hz in 43.07..22050 Hz,
        // linear is about 0.043 and log 0.504, so a blend of 0.5 gives about 0.274. Musical scale
        // counts as log.
        if (linearBlend == 1.0f) {
            return (freq - minFreq) / (maxFreq - minFreq);
        } else if (linearBlend == 0.0f) {
            return (float) ((Math.log(freq) - Math.log(minFreq)) / (Math.log(maxFreq) - Math
                    .log(minFreq)));
        } else {
            float x1, x2;
            x1 = (float) ((Math.log(freq) - Math.log(minFreq)) / (Math.log(maxFreq) - Math
                    .log(minFreq)));
            x2 = (freq - minFreq) / (maxFreq - minFreq);
            return linearBlend * x2 + (1 - linearBlend) * x1;
        }
    }

    private float pixelToFreq(final float x) {
        // Inverse direction of freqToX: a fraction of the full range back to Hz.
        return this.interpolateFreq(x, this.getMinFrequency(), this.getMaxFrequency());
    }

    private float freqFromPixelX(final float x) {
        return this.interpolateFreq(x, this.freqLeft, this.freqRight);
    }

    /**
     * Interpolates between minFreq to maxFreq using fraction x,
     * blending linear and logarithmic spacing by the current scale.
     */
    private float interpolateFreq(final float x, final float minFreq, final float maxFreq) {
        // Mixes the linear and geometric frequencies at the same fraction; for 0.5 of 100..10000
        // Hz they are 5050 and 1000 Hz.
        final float blend = this.freqScaleValue.getWeight(FreqScale.LINEAR);
        if (blend == 1.0f) { // linear space
            return minFreq + x * (maxFreq - minFreq);
        } else if (blend == 0.0f) { // log space
            return minFreq * (float) Math.pow(maxFreq / minFreq, x);
        } else {
            final float linear = minFreq + x * (maxFreq - minFreq);
            final float log = minFreq * (float) Math.pow(maxFreq / minFreq, x);
            return blend * linear + (1.0f - blend) * log;
        }
    }

    private float freqToBin(final float freq) {
        // Bin index of a frequency: 1000 Hz at 44100 Hz and 1024 points is 1000 / 22050 * 512,
        // about 23.2.
        return freq / this.getNyquistFreq() * (this.getWindowSize() / 2);
    }

    private float binToFreq(final int i) {
        // Bin 512 of a 1024-point window is the Nyquist frequency; bin i is i times the bin
        // spacing.
        return i * this.getNyquistFreq() / (this.getWindowSize() / 2);
    }

    /**
     * Peak frequency arrives in bin units and is scaled by the bin spacing to Hz; dB is 5 * log10
     * of magnitude, matching the curve. Amplitude 1 gives alpha 200, amplitude 0 gives 50.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean drawPeakLabel(final Canvas canvas, final int w, final int h,
            final PitchTracker.PeakPoint point,
            final Paint paint, final List<LabelBox> occupiedLabelBoxes) {
        final float preciseFreq = point.getFrequency() * this.getMinFrequency();
        final float preciseDb = (float) Math.log10(point.getMagnitude()) * 10 / 2;
        final int alpha = Math.round(150f * point.getAmplitude() + 50f);
        paint.setAlpha(alpha);

        // build text labels:
        String freqString = "";
        String dbString = "";

        if (this.isMusicalScale()) {
            // pitch in cents above C0
            final double pitchInCent = (Math.log((double) preciseFreq / this.freqOfA4) / LN_2 + 4.0) * 1200 + 900;
            // Cents above C0 with A4 at octave 4: A4 itself gives 5700, note 57, name index 9,
            // "A", deviation 0. 445 Hz against 440 Hz is about 19.6 cents higher, so the label
            // reads "A +20c".
            final int noteNumber = (int) Math.round(pitchInCent / 100);
            final int noteNameNum = ArrayStats.mod(noteNumber, 12);
            final int centDev = (int) Math.round(pitchInCent - noteNumber * 100);
            // pitch name:
            freqString = NOTE_NAMES[noteNameNum];
            if (centDev == 0) {
                freqString += String.format(Locale.US, " \u00b10c");
            } else {
                freqString += String.format(Locale.US, "%+3dc", centDev);
            }
        } else if (preciseFreq < 10000) {
            freqString = String.format(Locale.US, "%.1f Hz", preciseFreq);
        } else if (preciseFreq < 100000) {
            freqString = String.format(Locale.US, "%.0f Hz", preciseFreq);
        } else {
            freqString = String.format(Locale.US, "%.3fk Hz", preciseFreq / 1000);
        }
        dbString = String.format(Locale.US, "%.0f dB", this.applyDbOffset(preciseDb));

        final float freqWidth = paint.measureText(freqString);
        final float dbWidth = paint.measureText(dbString);
        final float textWidth = Math.max(freqWidth, dbWidth);

        final float labelPadding = 3 * this.textDipUnit;
        final float labelWidth = 4 * this.textDipUnit + textWidth + labelPadding;

        final float textSize = paint.getTextSize();
        final float labelHeight = 5 * this.textDipUnit + textSize;

        final float frac = this.freqToPixelX(preciseFreq);
        final int xMax = w - this.gridLeftMargin;
        final float centreX = this.gridLeftMargin + xMax * frac;
        // The label slides across the peak with its position: frac 0 puts the label's left edge on
        // the peak, frac 1 its right edge, and 0.25 with a 100 px label gives 25 px left and 75 px
        // right.
        final int labelLeft = (int) Math.floor(centreX - labelWidth * frac);
        final int labelRight = (int) Math.ceil(centreX + labelWidth * (1 - frac));
        final int labelBottom = (int) Math.ceil(labelHeight + textSize + labelPadding);

        // find bounds, move down while overlapping with existing labels
        final LabelBox labelBox = LabelBox.obtain();
        // Top is 2 text units and bottom 8 units plus two text sizes, room for the frequency and
        // dB lines.
        labelBox.set(labelLeft, (int) (labelHeight - textSize - labelPadding),
                labelRight, labelBottom);
        boolean good = false;
        // Each overlap pushes the box down by the height of the box it hit and restarts the scan,
        // so it settles below every earlier label it would cover.
        while (!good) {
            good = true;
            for (final LabelBox occupied : occupiedLabelBoxes) {
                if (labelBox.overlaps(occupied)) {
                    labelBox.offset(0, occupied.height());
                    good = false;
                    break;
                }
            }
        }
        occupiedLabelBoxes.add(labelBox);

        // draw the circle showing the maximum point:
        final float peakY = this.dbToFraction(preciseDb) * //
        (h - this.gridBottomMargin);
        // The circle is drawn at the peak's own level, in the same unoffset dB scale drawCurve
        // uses.
        canvas.save();
        canvas.translate(centreX, peakY);
        canvas.drawPath(this.circlePath, paint);
        canvas.restore();

        // draw label background with half of the label alpha:
        final ColorDrawable background = (ColorDrawable) this.getBackground();
        final int halfAlpha = Math.round(alpha * 0.5f);
        // Without a background the fill is transparent, so the text sits directly on the curve.
        final int backgroundColor = background != null ? background.getColor() : 0x00000000;
        this.labelFillPaint.setColor(androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, halfAlpha));
        canvas.drawRect(labelBox.left, 1 + labelBox.top, labelBox.right, labelBox.bottom, this.labelFillPaint);

        // draw labels:
        canvas.drawText(freqString, labelBox.right - labelPadding,
                labelBox.top + labelPadding + textSize,
                paint);
        canvas.drawText(dbString,
                labelBox.right - labelPadding, labelBox.bottom - labelPadding, paint);

        canvas.drawLine(labelBox.left, labelBox.bottom, labelBox.right, labelBox.bottom, paint);
        // the pointing line under labels:
        final float caliperAngleX = centreX - (labelBox.left + labelBox.right) / 2.0f;
        // The pointer slants more as the peak moves off the label centre: with a 100 px label and
        // the peak at its edge, 50 px from centre, the spread is 12.5 * sqrt(1), 12.5 px; a
        // centred peak gives a straight vertical line.
        final float caliperSpreadX = labelWidth / 8
                * (float) Math.sqrt(Math.abs(caliperAngleX) / (labelWidth / 2));
        final float xLeft = centreX - Math.signum(caliperAngleX) * caliperSpreadX;

        final float yCaliper = labelBox.bottom + caliperSpreadX;
        canvas.drawLine(xLeft, labelBox.bottom, centreX, yCaliper, paint);
        // The vertical line runs down to the grid bottom through the peak circle.
        canvas.drawLine(centreX, yCaliper, centreX, h - this.gridBottomMargin, paint);

        return true;
    }

    private void drawPeaks(final Canvas canvas, final int w, final int h,
            final SpectrumBuffer spectrumBuffer, final Paint paint,
            final List<LabelBox> occupiedLabelArea) {
        if (this.peakInfoCount <= 0) {
            return;
        }
        if (spectrumBuffer == null) {
            return;
        }
        final PitchTracker tracker = spectrumBuffer.peaks;
        // Peaks are computed here when the async path has not done it yet, with the same inputs as
        // updatePeakRange so both paths agree.
        if (!tracker.isProcessed()){
            tracker.logScaleWeight = 1f - this.freqScaleValue.getWeight(FreqScale.LINEAR);
            final float freqFromBin0Normalised = this.freqLeft / this.getMinFrequency();
            final float freqToBin0Normalised = this.freqRight / this.getMinFrequency();
            final float gridHeight = this.zoomBottom - this.zoomTop;
            tracker.process(spectrumBuffer.values, freqFromBin0Normalised, freqToBin0Normalised, gridHeight, this.paused);
        }
        final List<PitchTracker.PeakPoint> peaks = tracker.getTopPeaks();
        canvas.save();
        canvas.clipRect(this.getGridMarginLeft(), 0, w, h - this.getGridMarginBottom());
        // Goes through the top peaks in tracker order, skipping zero or negative amplitudes, until
        // peakInfoCount labels are drawn.
        for (int i = 0, printed = 0; (printed < this.peakInfoCount) && (i < peaks.size()); i++) {
            final PitchTracker.PeakPoint point = peaks.get(i);
            if (point.getAmplitude() <= 0) {
                continue;
            }
            if (this.drawPeakLabel(canvas, w, h, point, paint, occupiedLabelArea)) {
                printed++;
            }
        }
        canvas.restore();
    }

    /**
     * Time-based smoothing with a half-life of 0.025 * smoothness seconds. At 45 fps and
     * smoothness 2 the half-life is 2.25 frames, giving a factor of 1 - 0.5^(1/2.25), about 0.265.
     * Measuring the real frame interval keeps the decay constant in time when frames arrive
     * unevenly.
     */
    private float computeSmoothingFactor() {
        final long startTime = this.lastFrameNanos;
        final long nowTime = System.nanoTime();
        // Updated on every call, even when the data is then rejected, so the next interval is
        // measured from here.
        this.lastFrameNanos = nowTime;
        float smoothness = 1.0f;
        if (this.smoothness > 0) {
            final double refreshRate = startTime == 0 ? //
                    this.expectedFrameRate : 1_000_000_000.0 / (nowTime - startTime);
            smoothness = 1.0f - (float) Math.pow(0.5, 1.0 / (refreshRate * 0.025 * this.smoothness));
        }
        return smoothness;
    }

    public void pushSpectrumData(final float[] powerValues) {
        final float smoothness = this.computeSmoothingFactor();
        synchronized (this) {
            // Data whose length differs from the bin count, or that arrives before resetBuffers
            // made a buffer, is dropped without a redraw.
            if ((this.spectrumBuffer != null) && (powerValues.length == this.spectrumBuffer.size)) {
                this.spectrumBuffer.update(powerValues, smoothness);
                if (this.isPeakHoldEnabled()) {
                    this.peakBuffer.update(this.spectrumBuffer.values, smoothness, this.peakHoldTime);
                }
            } else {
                return;
            }
        }
        // During a capture window the buffers keep updating, but neither peaks nor the view are
        // refreshed.
        if (System.currentTimeMillis() < this.dimmerUntilMillis) {
            return;
        }
        // With labels on, the redraw comes from refreshPeaksAsync once peaks are ready; otherwise
        // it is posted here. Both use post calls, so this method can run off the UI thread.
        if (this.peakInfoCount > 0) {
            this.executor.execute(
                    () -> {
                        this.refreshPeaksAsync();
                    });
        } else {
            this.postInvalidate();
        }
    }

    public synchronized void setRawData(final float[] values) {
        final int length = values.length;
        // Needs a buffer from resetBuffers; a wrong length throws, and no redraw is requested.
        if (length == this.spectrumBuffer.size) {
            this.spectrumBuffer.update(values, 1f);
        } else {
            throw new RuntimeException("Wrong length of data");
        }
    }

    public synchronized float[] getRawData() {
        // resetBuffers first makes sure a buffer of the current window size exists; the copy keeps
        // callers from changing the drawn values.
        this.resetBuffers();
        return this.spectrumBuffer.values.clone();
    }

    /**
     * Gets the decibel value at the bottom edge of the grid.
     */
    public float getYBottom() {
        // With a default range of 0..-70 dB, zoomBottom 1 gives -70 dB; getYTop with zoomTop 0.25
        // gives -17.5 dB.
        final YRange defaultRange = this.getDefaultYRange();
        return defaultRange.top - defaultRange.span() * this.zoomBottom;
    }

    /**
     * Gets the decibel value at the top edge of the grid.
     */
    public float getYTop() {
        final YRange defaultRange = this.getDefaultYRange();
        return defaultRange.top - defaultRange.span() * this.zoomTop;
    }

    void resume() {
        this.paused = false;
        // Held peaks from before the pause are cleared so the hold starts fresh.
        if (this.peakBuffer != null) {
            this.peakBuffer.reset();
        }
    }

    void pause() {
        this.paused = true;
        // Resets the scale selector, stopping any scale animation, then keeps the current peaks
        // with refreshBuffers(true).
        this.freqScaleValue.reset();
        this.refreshBuffers(true);
        this.invalidate();
    }

    public boolean isPaused() {
        return this.paused;
    }

    /** @return Left edge of available frequency range in Hz */
    public float getMinFrequency() {
        // The bin spacing: 44100 / 1024 is about 43.07 Hz; bin 0 at 0 Hz lies outside this range.
        return this.getBaseFreq();
    }

    /** @return Right edge of available frequency range in Hz */
    public float getMaxFrequency() {
        return this.getNyquistFreq();
    }

    /**
     * @return Left edge of a cell which is the minimum frequency to be measured with the current
     *         settings.
     */
    private float getBaseFreq() {
        // Float division keeps the fraction: 44100 / 1024 is about 43.07, not 43.
        return (float) this.getSampleRate() / this.getWindowSize();
    }

    public void setLabelSize(final LabelSize labelSize) {
        // Only a real change reruns initPaints, which also changes the grid margins and rebuilds
        // the bitmap.
        if (labelSize != this.labelSize) {
            this.labelSize = labelSize;
            this.initPaints();
        }
    }

    public LabelSize getLabelSize() {
        return this.labelSize;
    }

    public FreqScale getFreqScale() {
        return this.freqScaleValue.getSelected();
    }

    public FreqScale getLastNonMusicalFreqScale() {
        return this.lastNonMusicalFreqScale;
    }

    public void setFreqScale(final FreqScale newScale) {
        this.setFreqScaleAnimated(newScale, false);
    }

    public void setFreqScaleAnimated(final FreqScale newScale, final boolean animated) {
        final FreqScale scale = this.getFreqScale();
        // The scale left when entering musical mode is remembered, so callers can return to it
        // later.
        if ((newScale == FreqScale.MUSICAL) && (scale != FreqScale.MUSICAL)) {
            this.lastNonMusicalFreqScale = scale;
        }
        // Passes 0.25 when animated and 0 otherwise; the selector's update callback redraws as the
        // weights change.
        this.freqScaleValue.select(newScale, animated ? 0.25f : 0);
    }

    public synchronized void setPeakInfoCount(final int peakInfoCount) {
        if (peakInfoCount != this.peakInfoCount) {
            this.peakInfoCount = peakInfoCount;
            // Nulling both buffers makes resetBuffers build new trackers with the new label count.
            this.spectrumBuffer = null;
            this.peakBuffer = null;
            this.resetBuffers();
        }
    }

    public int getPeakInfoCount() {
        return this.peakInfoCount;
    }

    public synchronized void setWindowConfig(
            final int sampleRate, final float expectedFrameRate, final WindowFunction function) {
        // Any change of sample rate, frame rate or window rebuilds the buffers; only a change of
        // bin spacing or rate also resets the visible frequency range. 44100 / 1024 and 88200 /
        // 2048 both give 43.07 Hz, so that pair counts as the same spacing.
        final boolean configChanged =//
                this.sampleRate != sampleRate
                        || this.expectedFrameRate != expectedFrameRate //
                        || !this.windowFunction.equals(function);
        final boolean windowSizeChanged = //
                ((float) this.sampleRate / this.windowFunction.length) //
                        != ((float) sampleRate / function.length);
        final boolean sampleRateChanged = this.sampleRate != sampleRate;
        this.sampleRate = sampleRate;
        this.expectedFrameRate = expectedFrameRate;
        this.windowFunction = function;
        if (configChanged) {
            this.spectrumBuffer = null;
            this.peakBuffer = null;
            this.resetBuffers();
            if (sampleRateChanged || windowSizeChanged) {
                this.scrollToMeasuredRange();
            }
        }
    }

    /**
     * Sets display frequency range.
     *
     * @param minFreq Frequency in Hz at the left edge of the grid
     * @param maxFreq Frequency in Hz at the right edge of the grid
     */
    public void setFreqRangeWithRedraw(final float minFreq, final float maxFreq) {
        this.setFreqRange(minFreq, maxFreq, true);
    }

    private void setFreqRange(final float minFreq, final float maxFreq, final boolean redraw) {
        // A valid range is used as is. A range that only overlaps the limits is clipped: 20..30000
        // Hz becomes 43.07..22050 Hz. One with no overlap, like 30000..40000 Hz, is logged and
        // replaced by the full range.
        final float limitLow = this.getMinFrequency();
        final float limitHigh = this.getMaxFrequency();
        float validMinFreq = minFreq;
        float validMaxFreq = maxFreq;
        if (!((minFreq < maxFreq) && (limitLow <= minFreq) && (maxFreq <= limitHigh))) {
            if (Math.max(minFreq, limitLow) < Math.min(maxFreq, limitHigh)) {
                validMinFreq = Math.max(minFreq, limitLow);
                validMaxFreq = Math.min(maxFreq, limitHigh);
            } else {
                final String msg =
                        String.format(Locale.US,
                            "InvalidFreqRange: %f..%f (sampleRate=%d, windowSize=%d, minFreq=%f, maxFreq=%f)",
                            minFreq, maxFreq,
                            this.getSampleRate(), this.getWindowSize(), limitLow, limitHigh);
                CrashLogger.recordException(new InvalidFreqRangeException(msg));
                validMinFreq = limitLow;
                validMaxFreq = limitHigh;
            }
        }
        this.freqLeft = validMinFreq;
        this.freqRight = validMaxFreq;
        if (redraw) {
            this.invalidateBitmap();
            this.refreshView();
        }
    }

    /**
     * Sets display decibel range.
     *
     * @param decibelHigh Top of the grid in decibels
     * @param decibelLow Bottom of the grid in decibels
     */
    @Deprecated
    private void setDecibelRange(final float decibelHigh, final float decibelLow, final boolean redraw) {
        // Same clip-or-fallback rule on the scrollable dB range, falling back to the default
        // range. The result is stored as zoom fractions: with default 0..-70 dB, -10..-50 dB gives
        // zoomTop 0.143 and zoomBottom 0.714.
        float validDecibelHigh = decibelHigh;
        float validDecibelLow = decibelLow;
        final YRange yRange = this.getScrollableYRange();
        final float limitHigh = yRange.top;
        final float limitLow = yRange.bottom;
        final YRange defaultRange = this.getDefaultYRange();
        if (!((decibelLow < decibelHigh) && (limitLow <= decibelLow) && (decibelHigh <= limitHigh))) {
            if (Math.max(decibelLow, limitLow) < Math.min(decibelHigh, limitHigh)) {
                validDecibelLow = Math.max(decibelLow, limitLow);
                validDecibelHigh = Math.min(decibelHigh, limitHigh);
            } else {
                final String msg =
                        String.format(Locale.US, "InvalidDecibelRange: %f..%f (limit=%f..%f)",
                            decibelLow, decibelHigh, limitLow, limitHigh);
                CrashLogger.recordException(new InvalidDecibelRangeException(msg));
                validDecibelHigh = defaultRange.top;
                validDecibelLow = defaultRange.bottom;
            }
        }
        this.zoomTop = (defaultRange.top - validDecibelHigh) / defaultRange.span();
        this.zoomBottom = (defaultRange.top - validDecibelLow) / defaultRange.span();
        if (redraw) {
            this.invalidateBitmap();
        }
    }

    private void setZoomRange(final float zoomTop, final float zoomBottom, final boolean redraw) {
        // Same clip-or-fallback rule against the zoom limits, falling back to 0..1.
        float validZoomTop = zoomTop;
        float validZoomBottom = zoomBottom;
        final ZoomRange limit = this.getScrollableYZoomRange();
        if (!((zoomTop < zoomBottom) && (zoomTop >= limit.min) && (zoomBottom <= limit.max))) {
            if (Math.max(zoomTop, limit.min) < Math.min(zoomBottom, limit.max)) {
                validZoomTop = Math.max(zoomTop, limit.min);
                validZoomBottom = Math.min(zoomBottom, limit.max);
            } else {
                final String msg =
                        String.format(Locale.US, "InvalidZoomRange: %f..%f (limit=%f..%f)",
                            zoomTop, zoomBottom, limit.min, limit.max);
                CrashLogger.recordException(new InvalidZoomRangeException(msg));
                validZoomTop = 0f;
                validZoomBottom = 1f;
            }
        }
        this.zoomTop = validZoomTop;
        this.zoomBottom = validZoomBottom;
        if (redraw) {
            this.invalidateBitmap();
        }
    }

    private void invalidateBitmap() {
        // The next drawSpectrum rebuilds grid and axis labels through ensureBitmap.
        this.bitmapValid = false;
        this.invalidate();
    }

    public float getFreqLeft() {
        return this.freqLeft;
    }

    public float getFreqRight() {
        return this.freqRight;
    }

    public void scrollToMeasuredRange() {
        this.setFreqRangeWithRedraw(this.getMinFrequency(), this.getMaxFrequency());
    }

    public float[] getZoomingBoundsX() {
        // The visible edges as fractions of the full range under the current scale blend.
        return this.freqBoundsAt(this.freqScaleValue.getWeight(FreqScale.LINEAR));
    }

    public RectF getZoomingBounds() {
        // Mixed units: x is a fraction of the full frequency range, y is in zoom fractions rather
        // than dB.
        return new RectF(this.freqToX(this.freqLeft), this.zoomTop, this.freqToX(this.freqRight), this.zoomBottom);
    }

    public void setZoomingBounds(final RectF bounds, final boolean notify) {
        // The inverse of getZoomingBounds. Values are stored directly rather than through
        // setFreqRange and setZoomRange, so they are not clamped here; the view updates only when
        // something differs.
        final float newFreqLeft = this.pixelToFreq(bounds.left);
        final float newFreqRight = this.pixelToFreq(bounds.right);
        final float newZoomTop = bounds.top;
        final float newZoomBottom = bounds.bottom;
        if ((newFreqLeft != this.freqLeft) || (newFreqRight != this.freqRight)
                || (newZoomTop != this.zoomTop) || (newZoomBottom != this.zoomBottom)) {
            this.freqLeft = newFreqLeft;
            this.freqRight = newFreqRight;
            this.zoomTop = newZoomTop;
            this.zoomBottom = newZoomBottom;
            this.invalidateBitmap();
            this.refreshView();
            if (notify) {
                this.notifyViewportChanged();
            }
        }
    }

    public float getZoomTop() {
        return this.zoomTop;
    }

    public float getZoomBottom() {
        return this.zoomBottom;
    }

    public void setZoomRangeWithRedraw(final float zoomTop, final float zoomBottom) {
        this.setZoomRange(zoomTop, zoomBottom, true);
    }

    /**
     * Sets how long peaks are held, in seconds.
     */
    public synchronized void setPeakHoldTime(final float secondsUntilHoldFinished) {
        // resetBuffers makes or drops the peak buffer according to the new time.
        if (secondsUntilHoldFinished != this.peakHoldTime) {
            this.peakHoldTime = secondsUntilHoldFinished;
            resetBuffers();
        }
    }

    public float getPeakHoldTime() {
        return this.peakHoldTime;
    }

    private YRange getDefaultYRange() {
        // The span grows with the aspect ratio but never below 70 dB, centred on -35 dB. A 1000 x
        // 600 grid gives 33, so 70 and a range of 0..-70; a 600 x 1200 grid gives 110, so 20..-90.
        if (this.defaultYRangeCache == null) {
            final int w, h;
            w = this.getGridClientWidth();
            h = this.getGridClientHeight();
            final float defaultDbPerWidth = 55;
            final float dbPerWidth = defaultDbPerWidth * h / w;
            final float minRange = 70;
            final float defaultRange = Math.max(dbPerWidth, minRange);
            final float offset = -35;
            final float yTop = offset + defaultRange / 2;
            this.defaultYRangeCache = new YRange(yTop, yTop - defaultRange);
        }
        return this.defaultYRangeCache;
    }

    private YRange getScrollableYRange() {
        // Reaches at least 15 dB at the top and -95 dB at the bottom, more when the default span
        // is wider: a 70 dB span gives 15..-95, a 110 dB span 20..-95.
        if (this.scrollableYRangeCache == null) {
            final YRange defaultRange = this.getDefaultYRange();
            final float yTop = Math.max(defaultRange.span() / 2 + -35f, 15f);
            final float yBottom = Math.min(-35f - defaultRange.span() / 2, -95f);
            this.scrollableYRangeCache = new YRange(yTop, yBottom);
        }
        return this.scrollableYRangeCache;
    }

    private ZoomRange getScrollableYZoomRange() {
        // The scrollable dB limits as zoom fractions: with default 0..-70 dB, -15/70 is about
        // -0.214 and 95/70 about 1.357, which map back to 15 and -95 dB.
        if (this.scrollableYZoomCache == null) {
            final YRange defaultRange = this.getDefaultYRange();
            float zoomTop = 0f;
            zoomTop = Math.min(zoomTop, (defaultRange.top - 15) / defaultRange.span());
            float zoomBottom = 1f;
            zoomBottom = Math.max(zoomBottom, (defaultRange.top - -95) / defaultRange.span());
            this.scrollableYZoomCache = new ZoomRange(zoomTop, zoomBottom);
        }
        return this.scrollableYZoomCache;
    }

    public float[] freqBoundsAt(final float blend) {
        // Lets a caller compare the visible edges under a blend other than the current one, for
        // example before and after a scale change.
        return new float[] { //
                this.freqToXWithScale(this.freqLeft, blend), //
                this.freqToXWithScale(this.freqRight, blend) //
        };
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public float getExpectedFrameRate() {
        return this.expectedFrameRate;
    }

    public WindowFunction getWindowFunction() {
        return this.windowFunction;
    }

    public int getWindowSize() {
        return this.windowFunction.length;
    }

    private float getNyquistFreq() {
        return this.getSampleRate() / 2.0f;
    }

    public void setFreqOfA4(final float freqOfA4) {
        // Musical tick labels and peak note names depend on A4, so the grid and peaks are redrawn.
        if (this.freqOfA4 != freqOfA4) {
            this.freqOfA4 = freqOfA4;
            this.invalidateBitmap();
            this.refreshView();
        }
    }

    public float getFreqOfA4() {
        return this.freqOfA4;
    }

    public synchronized void setScrollLock(final boolean locked) {
        if (this.scrollLocked != locked) {
            this.scrollLocked = locked;
        }
    }

    public synchronized boolean isScrollLocked() {
        return this.scrollLocked;
    }

    public boolean isPeakHoldEnabled() {
        return this.peakHoldTime > 0;
    }

    private float dipForFreqRatio(final float freq, final float freqLow, final float freqHigh) {
        // Dip per bin at freq. Linear divides the grid width by the bins in view. Log uses the
        // local density: a 360 dip grid over 43.07..22050 Hz (ln ratio 6.238) gives about 0.113
        // dip per bin at 22050 Hz.
        final float dip;
        if (this.isLinearScale()) { // linear:
            final float linearRatio = (freqHigh - freqLow) / this.getMinFrequency();
            dip = this.getGridWidthInDip() / linearRatio;
        } else { // not linear (log):
            final double ratio = Math.log(freqHigh / freqLow);
            final double linearRatio = this.getMinFrequency() * (1.0 / (ratio * freq));
            dip = (float) linearRatio * this.getGridWidthInDip();
        }
        return dip;
    }

    private float dbRelativeToOffset(final float db) {
        return db - this.decibelOffset;
    }

    private float applyDbOffset(final float db){
        return db + this.decibelOffset;
    }

    private float dipPerDecibel(final float decibelHigh, final float decibelLow) {
        // Grid height in dip per dB shown; the pinch and zoomAt limit it to 30.
        return this.getGridHeightInDip() / (decibelHigh - decibelLow);
    }

    private float freqSpanInBins(final float freq, final float freqLow, final float freqHigh) {
        // Bins the grid width covers at freq. Linear: 1000..1645 Hz at 43.07 Hz spacing is 15
        // bins. Log: ln(high / low) * freq / spacing, the count at the local bin density.
        final float freqSpan;
        if (this.isLinearScale()) { // linear ruler case:
            freqSpan = (freqHigh - freqLow) / this.getMinFrequency();
        } else { // logarithmic case:
            freqSpan = (float) Math.log(freqHigh / freqLow) * freq / this.getMinFrequency();
        }
        return freqSpan;
    }

    private float getGridWidthInDip() {
        return this.pxToDip(this.getGridClientWidth());
    }

    private float getGridHeightInDip() {
        return this.pxToDip(this.getGridClientHeight());
    }

    private float pxToDip(final float px) {
        return px / this.getDensity();
    }

    private float dipToPx(final float dip) {
        return dip * this.getDensity();
    }

    private float measureTextScale(final float size) {
        // TextView.setTextSize takes sp, so getTextSize returns that size in pixels after density
        // and font scale.
        final TextView view = new TextView(this.getContext());
        view.setTextSize(size * 10f);
        return view.getTextSize() / 10f;
    }

    private float getDensity() {
        return this.getResources().getDisplayMetrics().density;
    }

    int getGridClientWidth() {
        return this.getWidth() - this.getGridMarginLeft();
    }

    int getGridClientHeight() {
        return this.getHeight() - this.getGridMarginBottom();
    }

    private float getDipPerBinAtEndEdge() {
        return this.dipForFreqRatio(this.freqRight, this.freqLeft, this.freqRight);
    }

    /**
     * Sets the actual sensitivity to dB value
     * <ul>
     * <li>ceiling -> offset=0
     * <li>floor -> offset=DYNAMIC_RANGE_DB
     * <li>custom -> offset=customDecibelOffset
     * </ul>
     */
    public void setDecibelBase(final DecibelBase decibelBase) {
        if (decibelBase == this.decibelBase) {
            return;
        }
        this.decibelBase = decibelBase;
        // Only the bitmap is redrawn here; the curve and peak labels read decibelOffset on the
        // next draw.
        switch (decibelBase) {
        case CEILING:
            this.decibelOffset = 0;
            break;
        case FLOOR:
            this.decibelOffset = DYNAMIC_RANGE_DB;
            break;
        case CUSTOM:
        default:
            this.decibelOffset = this.customDecibelOffset;
            break;
        }
        this.invalidateBitmap();
    }

    /**
     * Sets offset value of dB calculated from dB Full Scale. This parameter is
     * valid only when decibelBase is set to {@link DecibelBase#CUSTOM}.
     *
     * @param offsetValue Offset as dBFS
     */
    public void setCustomDecibelOffset(final float offsetValue) {
        // The stored value changes in any mode but takes effect only in CUSTOM mode; otherwise it
        // waits until setDecibelBase selects CUSTOM.
        if (offsetValue == this.customDecibelOffset){
            return;
        }
        this.customDecibelOffset = offsetValue;
        if (this.decibelBase == DecibelBase.CUSTOM) {
            this.decibelOffset = offsetValue;
            this.invalidateBitmap();
        }
    }

    public DecibelBase getDecibelBase() {
        return this.decibelBase;
    }

    public float getCustomDecibelOffset() {
        return this.customDecibelOffset;
    }

    public float getDecibelOffset() {
        return this.decibelOffset;
    }

    public int getSmoothness() {
        return this.smoothness;
    }

    public void setSmoothness(final int smoothness) {
        // No redraw; the new value is used by computeSmoothingFactor on the next pushed frame.
        this.smoothness = smoothness;
    }

    public void setDimmerEnabled(final boolean dimmerEnabled) {
        // The dimmed look shows only while paused, so only then is a redraw needed.
        this.dimmerEnabled = dimmerEnabled;
        if (this.paused) {
            this.invalidate();
        }
    }

    public boolean isLinearScale() {
        return this.getFreqScale() == FreqScale.LINEAR;
    }

    public boolean isMusicalScale() {
        return this.getFreqScale() == FreqScale.MUSICAL;
    }

    /**
     * A down event stops flings and viewport animations. While drag-zoom runs, every event goes to
     * it: up or cancel stops it, and moves scroll the grid by the negated finger delta with the
     * same axis snapping. Both detectors are fed each event, since each result is stored before
     * being combined.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.cancelAnimations();
        }
        if (this.dragTracker.isRunning()) {
            if ((event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                this.stopDragTracking();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                this.dragTracker.updatePosition(event.getX(), event.getY());
                float dx = -this.dragTracker.deltaX;
                float dy = -this.dragTracker.deltaY;

                final float dir = Math.abs(dy/dx);
                if (dir <= 1f/3f) {
                    // flat slope
                    dy = 0f;
                } else if (dir > 3f) {
                    // steep slope
                    dx = 0f;
                }
                this.scrollGridBy(dx, dy);
            }
            return true;
        }
        final boolean gestureHandled =
                this.gestureDetector.onTouchEvent(event);
        final boolean scaleHandled = this.scaleDetector.onTouchEvent(event);
        return (gestureHandled || scaleHandled || super.onTouchEvent(event));
    }

    private void scrollGridBy(final float dx, final float dy) {
        // Scroll values are in grid pixels; the setters turn the difference from the current
        // scroll into frequency and dB changes, then the listener is told.
        this.setGridScrollX(this.getGridScrollX() + dx);
        this.setGridScrollY(this.getGridScrollY() + dy);
        this.notifyViewportChanged();
    }

    private void flingScroll(final float vx, final float vy) {
        this.cancelScrollAnimation();
        // Each axis below 100 px/s is zeroed. With a deceleration of 10000 px/s², distance is v² /
        // (2a) and duration v / a, so 2000 px/s slides 200 px over 200 ms, opposite to the
        // velocity sign.
        final float vxSquared = vx * vx;
        final float vySquared = vy * vy;
        final float minSpeedSquared = 100.f * 100.0f;
        final float newVx = vxSquared < minSpeedSquared ? 0 : vx;
        final float newVy = vySquared < minSpeedSquared ? 0 : vy;
        if ((newVx != 0.0f) || (newVy != 0.0f)) {
            final float v = (float) Math.sqrt(newVx * newVx + newVy * newVy);
            final float scrollX = this.getGridScrollX();
            final float scrollY = this.getGridScrollY();
            final float a = 10000.0f;
            final float d = v * v / a / 2;
            final PropertyValuesHolder scrollXAnimation =
                    PropertyValuesHolder.ofFloat("gridScrollX", //
                            scrollX, scrollX + (-newVx * d / v)//
                    );
            final PropertyValuesHolder scrollYAnimation =
                    PropertyValuesHolder.ofFloat("gridScrollY", //
                            scrollY, scrollY + (d * -newVy / v)//
                    );
            final ValueAnimator newAnimator =
                    ValueAnimator.ofPropertyValuesHolder(scrollXAnimation, scrollYAnimation);
            newAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            final float newScrollX =
                                    (Float) animation.getAnimatedValue("gridScrollX");
                            final float newScrollY =
                                    (Float) animation.getAnimatedValue("gridScrollY");
                            SpectrumView.this.setGridScrollX(newScrollX);
                            SpectrumView.this.setGridScrollY(newScrollY);
                            SpectrumView.this.notifyViewportChanged();
                        }
                    });
            // Clearing scrollAnimator on end or cancel lets cancelScrollAnimation skip finished
            // animators.
            newAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(final Animator animation) {
                    super.onAnimationCancel(animation);
                    SpectrumView.this.scrollAnimator = null;
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    SpectrumView.this.scrollAnimator = null;
                }
            });
            newAnimator.setDuration((long) (v / a * 1000.0f));
            newAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
            newAnimator.start();
            this.scrollAnimator = newAnimator;
        }
    }

    private void setGridScrollX(final float scrollX) {
        // Linear scroll shifts both edges by the same Hz, clipped at the limits so the span is
        // kept. Log scroll multiplies both by ratio^(dx / w): 100..1000 Hz on 1000 px moved 100 px
        // gives a factor of 10^0.1, about 1.259, so 125.9..1259 Hz.
        final float dx = scrollX - this.getGridScrollX();
        final int w = this.getGridClientWidth();
        final float fMin = this.getMinFrequency();
        final float fMax = this.getMaxFrequency();
        if (this.isLinearScale()) {
            float deltaF = (this.freqRight - this.freqLeft) / w * dx;
            if (this.freqLeft + deltaF < fMin) {
                deltaF = fMin - this.freqLeft;
            } else if (this.freqRight + deltaF > fMax) {
                deltaF = fMax - this.freqRight;
            }
            this.setFreqRange(this.freqLeft + deltaF, this.freqRight + deltaF, false);
        } else {
            final double ratio = this.freqRight / this.freqLeft;
            double deltaF = Math.pow(Math.pow(ratio, 1.0 / w), dx);
            if (deltaF * this.freqLeft < fMin) {
                deltaF = fMin / this.freqLeft;
            } else if (deltaF * this.freqRight > fMax) {
                deltaF = fMax / this.freqRight;
            }
            final float freqLeftNew = Math.max(fMin, (float) (this.freqLeft * deltaF));
            final float freqRightNew = Math.min(fMax, (float) (this.freqRight * deltaF));
            this.setFreqRange(freqLeftNew, freqRightNew, false);
        }
        this.invalidateBitmap();
        this.refreshView();
    }

    private void setGridScrollY(final float scrollY) {
        // Pixels become dB at the current scale: on 0..-70 dB over 700 px, dy 10 moves by -1 dB to
        // -1..-71 dB. A move past the scrollable range stops at its edge and keeps the span.
        final float dy = scrollY - this.getGridScrollY();
        final YRange yRange = this.getScrollableYRange();
        final float yMax = yRange.top;
        final float yMin = yRange.bottom;
        float yTopNew = this.getYTop();
        float yBottomNew = this.getYBottom();
        final float moveSpace =
                ((yBottomNew - yTopNew) / this.getGridClientHeight()) * dy;
        if (yTopNew + moveSpace > yMax) {
            final float maxMoveSpace = yMax - yTopNew;
            yBottomNew += maxMoveSpace;
            yTopNew += maxMoveSpace;
        } else if (yBottomNew + moveSpace < yMin) {
            final float maxMoveSpace = yMin- yBottomNew;
            yBottomNew += maxMoveSpace;
            yTopNew += maxMoveSpace;
        } else {
            yBottomNew += moveSpace;
            yTopNew += moveSpace;
        }
        this.setDecibelRange(yTopNew, yBottomNew, false);
        this.invalidateBitmap();
        this.refreshView();
    }

    public float getGridScrollY() {
        final float topDb = this.getYTop();
        final float bottomDb = this.getYBottom();
        // yTop in grid pixels at the current scale: top -10 dB, bottom -80 dB and height 700 give
        // 100. Only differences between such values matter, in setGridScrollY.
        return topDb / ((bottomDb - topDb) / this.getGridClientHeight());
    }

    public float getGridScrollX() {
        final float scrollX;
        final float gridWidth = this.getGridClientWidth();
        final float fMin = this.getMinFrequency();
        if (this.isLinearScale()) { // linear ruler case:
            // How far freqLeft is from the minimum in grid pixels at the current scale; the log
            // form is w * ln(freqLeft / fMin) / ln(freqRight / freqLeft), matching setGridScrollX.
            scrollX = (this.freqLeft - fMin) / ((this.freqRight - this.freqLeft) / gridWidth);
        } else { // logarithmic case:
            final double ratio = this.freqRight / this.freqLeft;
            final double logRatio = Math.pow(ratio, 1.0 / gridWidth);
            scrollX = (float) (Math.log(this.freqLeft / fMin) / Math.log(logRatio));
        }
        return scrollX;
    }

    /**
     * onViewportChanged follows every scroll, zoom or animation step; onViewportEdited marks the
     * start of a drag-zoom; onViewportLimit reports an animated zoom that reached the maximum.
     */
    public interface BoundsListener {
        public void onViewportLimit(SpectrumView spectrumView);

        public void onViewportEdited(SpectrumView spectrumView);

        public void onViewportChanged(SpectrumView spectrumView);
    }

    public interface ScaleBoundsListener extends SpectrumView.BoundsListener {
        public void onGestureWhileLocked(SpectrumView spectrumView);
    }

    /**
     * A dB interval with top above bottom, so span() is positive.
     */
    static final class YRange {
        final float top;
        final float bottom;

        YRange(final float top, final float bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        float span() {
            return this.top - this.bottom;
        }
    }

    /**
     * Zoom fractions: min may be below 0 and max above 1 to allow scrolling past the default
     * range.
     */
    static final class ZoomRange {
        final float min;
        final float max;

        ZoomRange(final float min, final float max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * left and right are fractions of the full frequency range, top and bottom are dB. Running
     * animations are cancelled first; a zero duration applies the target at once. Otherwise a
     * RectF is interpolated from the current viewport, with edges clamped to 0..1 and to the
     * scrollable dB range on each frame.
     */
    private void animateViewport(
            final float left, final float right, final float top, final float bottom, //
            final long duration, //
            final boolean notifyLimit) {
        synchronized (this.animationSlot) {
            // Cancelling the slot runs its cancel listener, which clears the slot and tells the
            // listener before this animation starts.
            this.cancelAnimations();
            if (duration <= 0) {
                this.setFreqRange(this.pixelToFreq(left), this.pixelToFreq(right), false);
                this.setDecibelRange(top, bottom, false);
                this.invalidateBitmap();
                this.refreshBuffers(true);
                this.notifyViewportChanged();
                if (notifyLimit) {
                    this.notifyViewportLimit();
                }
                return;
            }
            final float minFreq = this.getMinFrequency();
            final float maxFreq = this.getMaxFrequency();
            final float yTop = this.getYTop();
            final float yBottom = this.getYBottom();
            // The start values use the same units as the target: frequency fractions under the
            // current blend, and dB edges.
            final RectF zoomFrom = new RectF(
                    this.freqToFraction(this.freqLeft, minFreq, maxFreq),
                    yTop,
                    this.freqToFraction(this.freqRight, minFreq, maxFreq),
                    yBottom);
            final RectF zoomTo = new RectF(left, top, right, bottom);
            // The evaluator reuses one RectF, so the animated value is read once per update and
            // not stored.
            final ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator<RectF>() {
                private final RectF result = new RectF();

                @Override
                public RectF evaluate(final float fraction, //
                        final RectF startValue, final RectF endValue) {
                    this.result.left = startValue.left + fraction * (endValue.left - startValue.left);
                    this.result.right = startValue.right + fraction * (endValue.right - startValue.right);
                    this.result.top = startValue.top + fraction * (endValue.top - startValue.top);
                    this.result.bottom = startValue.bottom + fraction * (endValue.bottom - startValue.bottom);
                    return this.result;
                }
            }, zoomFrom, zoomTo);
            this.animationSlot.set(animator);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(final Animator animation) {
                    SpectrumView.this.animationSlot.clear();
                    SpectrumView.this.notifyViewportChanged();
                    SpectrumView.this.refreshBuffers(false);
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    SpectrumView.this.animationSlot.clear();
                    SpectrumView.this.notifyViewportChanged();
                    if (notifyLimit) {
                        SpectrumView.this.notifyViewportLimit();
                    }
                    // The end passes true to setProcessed, the cancel path false, so a cancelled
                    // animation recomputes peaks on the next draw.
                    SpectrumView.this.refreshBuffers(true);
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    // The view lock keeps drawSpectrum from seeing frequency and dB edges from
                    // different frames.
                    synchronized (SpectrumView.this) {
                        final RectF value = (RectF) animation.getAnimatedValue();
                        final float newFreqLeft =
                                SpectrumView.this.pixelToFreq(Math.max(value.left, 0));
                        final float newFreqRight =
                                SpectrumView.this.pixelToFreq(Math.min(value.right, 1));
                        SpectrumView.this.setFreqRange(newFreqLeft, newFreqRight, false);
                        final YRange yRange = SpectrumView.this.getScrollableYRange();
                        final float newTopDb = Math.min(value.top, yRange.top);
                        final float newBottomDb = Math.max(value.bottom, yRange.bottom);
                        SpectrumView.this.setDecibelRange(newTopDb, newBottomDb, false);
                        SpectrumView.this.invalidateBitmap();
                        SpectrumView.this.refreshView();
                    }
                }
            });
            animator.setDuration(duration).start();
        }
    }

    private boolean zoomInAt(final float xInView, final float yInView, final boolean animated) {
        return this.zoomAt(xInView, yInView, 4.0, animated);
    }

    private boolean zoomAt(final float xInView, final float yInView, final double scaleFactor, final boolean animated) {
        // Touch position as a fraction of the grid, clamped to 0 on the left. A grid of zero width
        // gives NaN or infinity, which is logged and refused.
        final float x = Math.max(0, (xInView - this.gridLeftMargin) / (this.getWidth() - this.gridLeftMargin));
        if (Float.isNaN(x) || Float.isInfinite(x)) {
            CrashLogger.recordException(new AssertionError(String.format(
                    "Invalid x = %s (while xInView=%s, width=%s, gridMarginLeft=%s)", //
                    x, xInView, this.getWidth(), this.gridLeftMargin)));
            return false;
        }
        final float y = Math.min(1, yInView / (this.getHeight() - this.gridBottomMargin));
        final float freqAtX = this.freqFromPixelX(x);
        // minScale is the current magnification and maxScale the solved limit. Zoom is refused
        // when the headroom is below scaleFactor^0.1: about 1.149 for a double tap, about 1.0023
        // for a drag tick.
        final float minScale = (float) this.getCurrentMagnification();
        final float maxScale = (float) this.solveMaxScale(freqAtX, 1 - x);
        if (maxScale / minScale < Math.pow(scaleFactor, 0.1)) {
            return false;
        }
        final float finalScaleFactor = (float) Math.min(minScale * scaleFactor, maxScale);
        // The focus frequency keeps its screen fraction: with x 0.5, the focus at 0.6 of the full
        // range and scale 4, the new edges are 0.475 and 0.725.
        final float finalXFactor = this.freqToX(freqAtX);
        final float finalZoomTop = this.getYTop();
        final float finalZoomBottom = this.getYBottom();
        // Vertical zoom grows more slowly than horizontal: current 1, target 4 and limit 16 give
        // 2^(ln 4 / ln 16), 2^0.5, about 1.414.
        final float xFactor = //
                (float) Math.pow(2.0, Math.log(finalScaleFactor / minScale) / Math.log(maxScale));
        final YRange defaultRange = this.getDefaultYRange();
        // current vertical magnification relative to the default range:
        final float currentYZoom = defaultRange.span() / (finalZoomTop - finalZoomBottom);
        // 30 divided by the default dip per dB is the largest zoom over default; dividing by the
        // current zoom leaves what is still allowed, so vertical zoom stops at 30 dip per dB.
        final float maxYZoomFactor =
                30f / (this.getGridHeightInDip() / defaultRange.span()) / currentYZoom;
        final float yFactor = Math.min(xFactor, maxYZoomFactor);

        final float centreY = this.fractionToY(y);
        // Scaling the dB edges around the touched level keeps that level under the finger;
        // reaching maxScale asks the animation to report the limit.
        this.animateViewport(
            finalXFactor - x / finalScaleFactor,
            finalXFactor + (1 - x) / finalScaleFactor,
            centreY + (finalZoomTop - centreY) / yFactor,
            centreY + (finalZoomBottom - centreY) / yFactor,
            animated ? 250 : 0,
            finalScaleFactor == maxScale);
        return true;
    }

    private float fractionToY(final float fraction) {
        final float topDb = this.getYTop();
        final float bottomDb = this.getYBottom();
        // Same mapping as fractionToDb with the current edges: fraction 0 is the top, 1 the
        // bottom.
        return (float) (bottomDb + (topDb - bottomDb) * (1.0 - fraction));
    }

    private double solveParamForFreq(final double freq, final double k) {
        final double fMin = this.getMinFrequency();
        final double fMax = this.getMaxFrequency();
        // Solved by Newton steps for x in x * (fMax / fMin)^(-k / x) = freq * ln(fMax / fMin) /
        // (15 * fMin), where derivative is the exact derivative of value. 15 is the same bin
        // minimum the pinch zoom checks.
        final RootFinder f = new RootFinder() {
            @Override
            protected double derivative(final double x) {
                return Math.pow(fMax / fMin, -k / x) * (k * Math.log(fMax / fMin) / x + 1.0);
            }

            @Override
            protected double value(final double x) {
                return x * Math.pow(fMax / fMin, -k / x) - freq * Math.log(fMax / fMin) / (fMin * 15.0);
            }

            @Override
            protected void onTrialLimitExceeded(final int i, final double x, final double fx, final double d) {
                throw new TrialLimitException(
                        String.format("freq=%s, r=%s, fMin=%s, fMax=%s (i=%d, x=%s, fx=%s, dx=%s)",
                                freq, k, fMin, fMax, i, x, fx, d));
            }
        };
        // Starts from 4.0 with 1e-06 and 100 as the solver's further arguments; exceeding the
        // trial limit throws TrialLimitException.
        return f.solve(4.0, 1e-06, 100);
    }

    private double solveLogLimit() {
        final double fMin = this.getMinFrequency();
        final double fMax = this.getMaxFrequency();
        // Solves x * (fMin / fMax)^(1 / x) = ln(fMax / fMin) / 15, again with its exact
        // derivative; the root becomes the lower bound in solveMaxScale.
        final RootFinder f = new RootFinder() {
            @Override
            protected double derivative(final double x) {
                return Math.pow(fMin / fMax, 1.0 / x) * (Math.log(fMax / fMin) / x + 1.0);
            }

            @Override
            protected double value(final double x) {
                return x * Math.pow(fMin / fMax, 1.0 / x) - Math.log(fMax / fMin) / 15.0;
            }

            @Override
            protected void onTrialLimitExceeded(final int i, final double x, final double fx, final double d) {
                throw new TrialLimitException(
                        String.format("fMin=%s, fMax=%s (i=%d, x=%s, fx=%s, dx=%s)",
                                fMin, fMax, i, x, fx, d));
            }
        };
        return f.solve(4.0, 1e-06, 100);
    }

    private double getCurrentMagnification() {
        // Linear: full span over visible span, so 43..22050 Hz viewed as 1000..2000 Hz is about
        // 22x. Otherwise: 1 over the width of the view as a fraction of the full range under the
        // current blend.
        if (this.isLinearScale()) {
            return (this.getMaxFrequency() - this.getMinFrequency()) / (this.freqRight - this.freqLeft);
        } else {
            final double x1 = this.freqToX(this.freqLeft);
            final double x2 = this.freqToX(this.freqRight);
            return 1.0 / (x2 - x1);
        }
    }

    private double solveInverseLogLimit() {
        final double fMin = this.getMinFrequency();
        final double fMax = this.getMaxFrequency();
        // Solves (fMax / fMin)^(1 / x) = exp(15 * fMin / fMax) with its exact derivative; the root
        // becomes the upper bound in solveMaxScale.
        final RootFinder f = new RootFinder() {
            @Override
            protected double derivative(final double x) {
                return -Math.log(fMax / fMin) * Math.pow(fMax / fMin, 1.0 / x) / (x * x);
            }

            @Override
            protected double value(final double x) {
                return Math.pow(fMax / fMin, 1.0 / x) - Math.exp(fMin / fMax * 15.0);
            }
        };
        return f.solve(4.0, 1e-06, 100);
    }

    private double linearMaxScale() {
        final double fMin = this.getMinFrequency();
        final double fMax = this.getMaxFrequency();
        // fMax / fMin is half the window, so a 1024 window gives 512 / 15, about 34.1.
        return fMax / fMin / 15.0;
    }

    private double solveMaxScale(final double freq, final double k) {
        // Linear scale has a closed form; log and musical use the focus-dependent root, clamped
        // between the two log limits.
        return this.isLinearScale() ? this.linearMaxScale() :
            clamp(this.solveParamForFreq(freq, k), this.solveLogLimit(), this.solveInverseLogLimit());
    }

    private static double clamp(final double value, final double min, final double max) {
        // The upper bound is applied first, so if min is above max the result is min.
        return Math.max(min, Math.min(max, value));
    }

    /** Root finder; subclasses supply the function and its derivative. */
    private static abstract class RootFinder extends NewtonSolver {
    }

    /**
     * Fill and text paints start as copies of the line paint, so they share its anti-aliasing and
     * stroke width; the context is held weakly and text size comes from a resource scaled by
     * LabelSize.
     */
    private static final class LabelPaints {
        private final WeakReference<Context> contextRef;

        public LabelPaints(final Context context) {
            this.contextRef = new WeakReference<>(context);
            this.linePaint = new Paint();
            this.linePaint.setAntiAlias(true);
            this.linePaint.setStrokeWidth(this.dipToPx(1.0f, context));
            this.linePaint.setStyle(Paint.Style.STROKE);
            this.linePaint.setStrokeJoin(Paint.Join.ROUND);
            this.fillPaint = new Paint(this.linePaint);
            this.textPaint = new Paint(this.linePaint);
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setTypeface(Typeface.MONOSPACE);
            this.textPaint.setTextAlign(Paint.Align.RIGHT);
            this.setTextSize(LabelSize.DEFAULT);
            this.setColors(Color.WHITE, Color.GRAY, Color.WHITE);
        }

        /**
         * Density scaling as in the outer dipToPx, but taking the context as a parameter because
         * this class is static.
         */
        @SuppressWarnings("SameParameterValue")
        private float dipToPx(final float dip, final Context context) {
            return dip * context.getResources().getDisplayMetrics().density;
        }

        public final Paint linePaint;
        public final Paint fillPaint;
        public final Paint textPaint;

        public void setColors(final int lineColor, final int fillColor, final int textColor) {
            this.linePaint.setColor(lineColor);
            this.fillPaint.setColor(fillColor);
            this.textPaint.setColor(textColor);
        }

        public void setTextSize(final LabelSize labelSize) {
            this.textPaint.setTextSize(labelSize.getScaledDimension(this.contextRef.get(), //
                    R.dimen.peak_power_label_text_size));
        }
    }

    /**
     * Multiplies the label and margin sizes from resources: Large makes them 1.5 times as big as
     * Small.
     */
    enum LabelSize {
        Small(1.0f),
        Medium(1.2f),
        Large(1.5f);

        final static LabelSize DEFAULT = Small;

        public final float scale;

        private LabelSize(final float scale) {
            this.scale = scale;
        }

        final float getScaledDimension(final Context context, final int resId) {
            return context.getResources().getDimension(resId) * this.scale;
        }
    }
}
