/*
 * Draws an oscilloscope-style trace of recent audio samples over a millisecond grid with a scale
 * bar, centred where possible on the rising zero crossing before a peak. pushSamples hands samples
 * to WaveformRenderer, which keeps the newest ones in SampleBuffer, picks a centre index and
 * queues a path build on its own worker thread. The worker then posts an invalidate, so onDraw
 * reaches drawForCapture. Paths stay in milliseconds across and amplitude up, and are mapped to
 * pixels by matrices only at draw time. A tap animates the window time in log space, and the curve
 * is drawn only when its build matches the current animated window.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import capture.CaptureAwareView;
import util.ArrayStats;

public class WaveformView extends View implements CaptureAwareView {

    /**
     * Selectable window widths, stepped through in order by a tap; the start index of 1 makes 13
     * ms the first one shown.
     */
    private static final float[] WINDOW_TIMES_MS = {42f, 13f, 4.2f};
    /**
     * The widest window, 42 ms, sizes the sample buffer and bounds the search for a centre.
     */
    private static final float SPAN_FACTOR = ArrayStats.max(WINDOW_TIMES_MS);
    /**
     * Candidate scale-bar steps in ascending order; chooseGridStepMs takes the first one that
     * spans enough pixels.
     */
    private static final float[] GRID_MS = {0.1f, 0.5f, 1f, 5f, 10f, 50f, 100f};
    /**
     * With a single step of 1 and a loop that stops before amplitude 1, the horizontal grid holds
     * only the zero line.
     */
    private static final float[] AMPLITUDE_STEPS = {1f};
    /**
     * Vertical lines fall on multiples of 1 ms and of 10 ms out from the centre, so the 10 ms set
     * lands on 1 ms positions.
     */
    private static final float[] TIME_GRID_STEPS = {1f, 10f};

    private int windowIndex = 1;
    private final YScaleCurve yScaleCurve = YScaleCurve.create();

    private final Paint paint = new Paint();
    private final Path verticalGridPath = new Path();
    private final Path horizontalGridPath = new Path();
    private final WaveformRenderer renderer = new WaveformRenderer();
    /**
     * Holds the natural log of the window time, so every read must undo it with exp.
     */
    private final ValueAnimator animator = new ValueAnimator();
    /**
     * Receives each transformed path, so the unit-space paths stay unchanged between frames.
     */
    private final Path scratchPath;
    private final Matrix matrix;
    private final RectF bounds;

    /**
     * pushSamples ignores input while the wall clock is before this value; Long.MIN_VALUE means no
     * hold.
     */
    private long holdUntilMillis;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A single value followed by end() fixes the animated value at log(13), so draws before
        // any tap read a defined window.
        animator.setFloatValues((float) Math.log(WINDOW_TIMES_MS[windowIndex]));
        animator.end();
        animator.setDuration(500);
        animator.addUpdateListener(this::onAnimationTick);

        scratchPath = new Path();
        matrix = new Matrix();
        bounds = new RectF();
        holdUntilMillis = Long.MIN_VALUE;

        // The listener is added after end(), so the grid paths are built here for the first draw.
        rebuildGridPaths();
    }

    /**
     * Animating the logarithm moves between windows at an even geometric pace: going from 13 to
     * 4.2 ms, half the progress shows about 7.4 ms.
     */
    private float getAnimatedWindowTimeMillis() {
        return (float) Math.exp((float) animator.getAnimatedValue());
    }

    /**
     * Multiplies the curve gain for the peak by a boost of (width/height / 5)^0.2, which is 1 for
     * a 5:1 view and about 0.72 for a square one, then clamps it to at least 1 and at most
     * 0.99/peak. For peak 0.2 in a 5:1 view the result is about 3.39, so the peak reaches about
     * 0.68 of half the height.
     */
    private float scaleForPeak(float peak) {
        final float w = getWidth();
        final float h = getHeight();
        final float aspect = w / h;
        final float boost = (float) Math.pow(aspect / 5f, 0.2f);
        return clamp(yScaleCurve.gain(peak) * boost, 1, 0.99f / peak);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Scans back from last - 1 past samples below threshold, then over the run at or above it, and
     * returns the index of that run's largest value, the later index on ties. Returns -1 for an
     * empty range or when nothing reaches threshold; a NaN also ends the run.
     */
    private static int findPeakIndexAbove(float[] y, int first, int last, float threshold) {
        last = Math.min(last, y.length);
        if (first < 0 || first >= last) return -1;
        int lastIndex = last - 1;
        while (first <= lastIndex && y[lastIndex] < threshold) {
            --lastIndex;
        }
        if (first > lastIndex) {
            return -1;
        }
        float max = y[lastIndex];
        int maxIndex = lastIndex;
        for (int i = lastIndex; first <= i; --i) {
            final float a = y[i];
            if (!(a >= threshold)) {
                break;
            }
            if (a > max) {
                max = a;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Returns the first index of the largest value in [first, last), with last capped at the array
     * length, or -1 for an empty or negative-start range.
     */
    private static int indexOfMax(float[] y, int first, int last) {
        last = Math.min(last, y.length);
        if (first < 0 || first >= last) return -1;
        int result = first;
        float max = y[first];
        for (int i = first + 1; i < last; ++i) {
            final float a = y[i];
            if (a > max) {
                max = a;
                result = i;
            }
        }
        return result;
    }

    /**
     * Each animated step changes the grid extent, and rebuildGridPaths invalidates so the frame is
     * redrawn.
     */
    private void onAnimationTick(ValueAnimator animator) {
        rebuildGridPaths();
    }

    /**
     * The lower bound is tested first, so a value at or below min returns min even when max is
     * smaller.
     */
    private float clamp(float value, float min, float max) {
        return (value <= min) ? min : Math.min(value, max);
    }

    /**
     * Targets the smaller of width/20 and 40 dp. For 1080 px at density 2.75 the target is 54 px;
     * at 13 ms, 0.5 ms spans 41.5 px and 1 ms spans 83 px, so 1 ms is chosen. If no step is wide
     * enough, the largest, 100 ms, is used.
     */
    private float chooseGridStepMs() {
        final float width = getWidth();
        final float targetPx = Math.min(width / 20, dp(40));
        final float rangeMs = getAnimatedWindowTimeMillis();
        float result = 0;
        for (float stepMs : GRID_MS) {
            final float spanPx = stepMs / rangeMs * width;
            if (spanPx >= targetPx) {
                result = stepMs;
                break;
            }
        }
        if (result == 0) {
            result = GRID_MS[GRID_MS.length - 1];
        }
        return result;
    }

    /**
     * An out-of-range index throws AssertionError, and the current index does nothing. A running
     * animation is cancelled and the new one starts from its current value, so a tap mid-animation
     * turns smoothly instead of jumping; without animate, the value is set and ended at once.
     */
    private void setWindowIndex(int windowIndex, boolean animate) {
        if (windowIndex < 0 || WINDOW_TIMES_MS.length <= windowIndex) {
            throw new AssertionError();
        }
        if (windowIndex == this.windowIndex) {
            return;
        }
        if (animator.isRunning()) {
            animator.cancel();
        }
        this.windowIndex = windowIndex;
        if (animate) {
            final float startValue = getAnimatedWindowTimeMillis();
            final float endValue = getWindowTimeMillis();
            animator.setFloatValues((float) Math.log(startValue), (float) Math.log(endValue));
            animator.start();
        } else {
            animator.setFloatValues((float) Math.log(getWindowTimeMillis()));
            animator.end();
        }
    }

    /**
     * Uses scaledDensity, so label text follows the user's font size setting as well as screen
     * density.
     */
    private float sp(float spValue) {
        return spValue * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Multiplies the color's own alpha by the factor and clamps the result to 0..255; alpha 0xFF
     * times 0.6 gives 153.
     */
    private int withAlpha(int color, float alpha) {
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        int scaledAlpha = Math.round(Color.alpha(color) * alpha);
        if (scaledAlpha < 0) {
            scaledAlpha = 0;
        } else if (scaledAlpha > 0xFF) {
            scaledAlpha = 0xFF;
        }
        return Color.argb(scaledAlpha, red, green, blue);
    }

    /**
     * Grid paths are built in milliseconds across and amplitude up, centred on 0, so drawForCapture
     * only swaps matrices to map them to pixels. The path is rebuilt on each animation tick
     * because its extent follows the animated window width.
     */
    private synchronized void rebuildGridPaths() {
        final float windowMillis = getAnimatedWindowTimeMillis();

        horizontalGridPath.reset();
        float total;
        // Each step adds a line at +total and -total across the whole window; with a step of 1,
        // only total 0 is drawn.
        for (float v : AMPLITUDE_STEPS) {
            total = 0;
            while (total < 1) {
                horizontalGridPath.moveTo(-windowMillis / 2, total);
                horizontalGridPath.lineTo(windowMillis / 2, total);
                horizontalGridPath.moveTo(-windowMillis / 2, -total);
                horizontalGridPath.lineTo(windowMillis / 2, -total);
                total += v;
            }
        }

        verticalGridPath.reset();
        // Lines run from amplitude -1 to 1. At 13 ms, steps of 1 give positions 0 to 6 ms on each
        // side and steps of 10 give only 0; at 4.2 ms, only 0, 1 and 2.
        for (float v : TIME_GRID_STEPS) {
            for (float s = 0; s < windowMillis / 2; s += v) {
                verticalGridPath.moveTo(-s, -1);
                verticalGridPath.lineTo(-s, 1);
                verticalGridPath.moveTo(s, -1);
                verticalGridPath.lineTo(s, 1);
            }
        }

        invalidate();
    }

    /**
     * The callback runs on the worker thread, hence postInvalidate rather than invalidate.
     */
    private void requestRender() {
        final float pixelWidth = getWidth();
        renderer.requestCurve(getAnimatedWindowTimeMillis(), pixelWidth, this::postInvalidate);
    }

    @Override
    public void setCaptureTime(long millis) {
        // A non-positive duration leaves any earlier hold in place.
        if (millis > 0) {
            holdUntilMillis = System.currentTimeMillis() + millis;
        }
    }

    /**
     * Shares the view lock with rebuildGridPaths and pushSamples, so grid paths and samples never
     * change mid-draw.
     */
    @Override
    public synchronized void drawForCapture(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        canvas.save();
        canvas.clipRect(0, 0, width, height);

        float windowTime = getAnimatedWindowTimeMillis();

        // The renderer returns its path only when it was built for exactly this animated window,
        // so frames mid-animation usually draw no curve.
        Path curvePath = renderer.pathFor(windowTime);
        float yScale = 1;
        if (curvePath != null) {
            // The worker resets and rebuilds this same Path under the renderer lock, so reading
            // its bounds needs that lock too.
            synchronized (renderer) {
                curvePath.computeBounds(bounds, true);
            }
            // 値を1未満に収めるためのスケーリング
            float peak = Math.max(Math.abs(bounds.top), Math.abs(bounds.bottom));
            yScale = scaleForPeak(peak);
        }

        // The negative x scale mirrors the grid about the centre, which a symmetric grid does not
        // show; y is negated so positive amplitude points up. Only this horizontal grid follows
        // yScale.
        matrix.setScale(-width / windowTime, -height / 2 * yScale);
        matrix.postTranslate(width / 2, height / 2);
        horizontalGridPath.transform(matrix, scratchPath);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        final int HORIZONTAL_GRID_COLOR = 0x80FFFFFF;
        paint.setColor(HORIZONTAL_GRID_COLOR);
        canvas.drawPath(scratchPath, paint);

        // Unscaled amplitude here makes the -1..1 vertical lines fill the full height.
        matrix.setScale(-width / windowTime, -height / 2);
        matrix.postTranslate(width / 2, height / 2);
        verticalGridPath.transform(matrix, scratchPath);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        int color = 0xFFA0A0A0;
        // Wider windows hold more lines and draw them fainter: alpha is 0.75 at 4.2 ms, about 0.60
        // at 13 ms and about 0.47 at 42 ms.
        final float alpha = (float) Math.pow(windowTime, -0.2);
        color = withAlpha(color, alpha);
        paint.setColor(color);
        canvas.drawPath(scratchPath, paint);

        float largeGridInterval = chooseGridStepMs();
        float animatedWindowMs = getAnimatedWindowTimeMillis();
        float gridFraction = largeGridInterval / animatedWindowMs;
        float gridStepPx = gridFraction * width;
        // For 1080 px at 13 ms with a 1 ms step, gridStepPx is about 83.1 and the half window
        // holds 6.5 steps; ceil(5.5) is 6, so gridLeft is 540 - 498.5 = 41.5 px. A whole count
        // such as 7 also gives 6, keeping the bar off the edge line.
        float startCoord = width / 2f;
        // gridLeft is the grid line nearest the left edge, counted from the centre in steps of
        // gridStepPx pixels. It anchors the scale bar one grid step long.
        float gridLeft = startCoord - gridStepPx * (int) Math.ceil(startCoord * animatedWindowMs / largeGridInterval / width - 1);

        float delta = dp(4);
        float gridRight = gridLeft + width * largeGridInterval / animatedWindowMs;
        float bottom = height - delta;
        // The 6 px bar stroke is centred 3 px above bottom, so it fills the 6 px above it; the end
        // ticks rise a further 6 dp.
        float top = bottom - 6 - dp(6);
        paint.setStyle(Paint.Style.FILL);
        // Covers the grid behind the bar with the background color plus a delta margin; the
        // background must be a ColorDrawable or this cast fails.
        paint.setColor(((ColorDrawable) getBackground()).getColor());
        canvas.drawRect(gridLeft - delta, top - delta, gridRight + delta, bottom + delta, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFA0A0A0);
        paint.setStrokeWidth(6);
        canvas.drawLine(gridLeft, bottom - 3, gridRight, bottom - 3, paint);
        paint.setStrokeWidth(2);
        canvas.drawLine(gridLeft, bottom, gridLeft, top, paint);
        canvas.drawLine(gridRight, bottom, gridRight, top, paint);

        paint.setTextSize(sp(12));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        final String format;
        // Whole steps print without decimals, as "5ms"; fractional ones use Float's own text, as
        // "0.5ms".
        if (largeGridInterval % 1 == 0) {
            format = "%.0fms";
        } else {
            format = "%sms";
        }
        canvas.drawText(String.format(Locale.US, format, largeGridInterval), gridRight + dp(4), bottom, paint);

        if (curvePath != null) {
            // x is not mirrored here, so later samples run to the right, and positive amplitude
            // points up.
            synchronized (renderer) {
                final float scaleY = 0.5f * yScale;
                final float scaleX = width / windowTime;
                matrix.setScale(scaleX, -height * scaleY);
                matrix.postTranslate(width / 2, height / 2);
                curvePath.transform(matrix, scratchPath);

                color = 0xFFF0F0F0;
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(scratchPath, paint);
            }
        }

        canvas.restore();
        scratchPath.reset();
    }

    public float getWindowTimeMillis() {
        return WINDOW_TIMES_MS[windowIndex];
    }

    public float getYScaleEnhancement() {
        return yScaleCurve.enhancement();
    }

    /**
     * Synchronized on the view like drawForCapture, so ingesting never overlaps a draw; ingest
     * also takes the renderer lock.
     */
    public synchronized void pushSamples(float[] samples, int sampleRateHz) {
        final int visibility = getVisibility();
        if (visibility == GONE) {
            return;
        }
        // 波形表示を抑止中は波形の更新をしない
        if (System.currentTimeMillis() < holdUntilMillis) {
            return;
        }
        renderer.ingest(samples, sampleRateHz);
        requestRender();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawForCapture(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is not attached again once its screen is gone, so its worker ends here.
        renderer.worker.interrupt();
        super.onDetachedFromWindow();
    }

    /**
     * Requests a curve at the new width; the renderer drops the request if a curve for the current
     * window already exists.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        requestRender();
    }

    /**
     * Returning true keeps the view receiving the rest of each gesture, so ACTION_UP arrives.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(">>>", String.format(
                "onTouchEvent: action=%s", event.getAction()));
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /**
     * Advances the window only when no click listener handled the click, going 13, 4.2, 42, then
     * back to 13 ms; always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!handled) {
            setWindowIndex((windowIndex + 1) % WINDOW_TIMES_MS.length, true);
        }
        return true;
    }

    /**
     * Snaps to the nearest window without animation, with ties kept at the lower index. For 20 ms
     * the distances are 22, 7 and 15.8, so 13 ms is chosen.
     */
    public void setWindowTimeMillis(float millis) {
        float dist = Float.POSITIVE_INFINITY;
        int index = 0;
        for (int i = 0; i < WINDOW_TIMES_MS.length; ++i) {
            final float x = Math.abs(WINDOW_TIMES_MS[i] - millis);
            if (x < dist) {
                dist = x;
                index = i;
            }
        }
        setWindowIndex(index, false);
    }

    public void setYScaleEnhancement(float value) {
        yScaleCurve.setEnhancement(value);
        invalidate();
    }

    @Override
    public boolean getWatermarkBounds(Rect rect) {
        return false;
    }

    /**
     * Maps a peak amplitude to the height it is shown at. Enhancement 0 leaves amplitudes
     * unchanged in both curves, and larger values lift small amplitudes more.
     */
    public static abstract class YScaleCurve {

        private float enhancement;

        YScaleCurve(float enhancement) {
            this.enhancement = enhancement;
        }

        static YScaleCurve create() {
            return new BlendedCurve(0.8f);
        }

        /**
         * Non-positive input returns 1, which avoids dividing by zero; with the default curve, 0.2
         * gives about 3.39.
         */
        public final float gain(float input) {
            if (input <= 0) {
                return 1;
            }
            return shape(input) / input;
        }

        public final float enhancement() {
            return enhancement;
        }

        public void setEnhancement(float enhancement) {
            this.enhancement = enhancement;
        }

        protected abstract float shape(float input);

        /**
         * Computes x^(1 - e); with e = 0.8, an input of 0.2 becomes 0.2^0.2, about 0.725.
         */
        static class PowerCurve extends YScaleCurve {

            public PowerCurve(float enhancement) {
                super(enhancement);
            }

            @Override
            protected float shape(float input) {
                float exponent = 1 - enhancement();
                return (float) Math.pow(input, exponent);
            }
        }

        /**
         * Computes 1 - (1 - x)^(1/(1 - e)); with e = 0.8 the exponent is about 5, so 0.2 becomes 1
         * - 0.8^5, about 0.672.
         */
        static class InverseCurve extends YScaleCurve {

            public InverseCurve(float enhancement) {
                super(enhancement);
            }

            @Override
            protected float shape(float input) {
                float exponent = 1 / (1 - enhancement());
                return 1 - (float) Math.pow(1 - input, exponent);
            }
        }

        /**
         * Takes 90% of the inverse curve and 10% of the power curve: for 0.2 that is 0.672 + 0.1 ×
         * 0.053, about 0.677.
         */
        static class BlendedCurve extends YScaleCurve {

            private final PowerCurve power;
            private final InverseCurve inverse;

            public BlendedCurve(float enhancement) {
                super(enhancement);
                power = new PowerCurve(enhancement);
                inverse = new InverseCurve(enhancement);
            }

            @Override
            protected float shape(float input) {
                float sp = power.shape(input);
                float si = inverse.shape(input);
                return si + (sp - si) * 0.1f;
            }

            /**
             * The inner curves read their own enhancement, so the value is pushed to them;
             * otherwise they would keep the one given at construction.
             */
            @Override
            public void setEnhancement(float enhancement) {
                super.setEnhancement(enhancement);
                power.setEnhancement(enhancement);
                inverse.setEnhancement(enhancement);
            }
        }
    }

    /**
     * The renderer's monitor guards samples, curvePath, centerIndex, sampleRateHz and
     * renderedWindowMs, which the worker and the view both touch.
     */
    private static class WaveformRenderer {

        private final SampleBuffer samples = new SampleBuffer();
        private final Path curvePath = new Path();

        private int sampleRateHz = 0;
        /**
         * Fractional sample index placed at the horizontal centre, which is 0 ms on the path.
         */
        private float centerIndex = 0;
        /**
         * Window the path was last built for; 0 means no usable path, since no window time is 0.
         */
        private float renderedWindowMs = 0;

        /**
         * Holds at most one pending build; a newer request replaces an unstarted one, so only the
         * latest runs.
         */
        private final Mailbox<Runnable> mailbox = new Mailbox<>();

        /**
         * Waits on its own Thread monitor, the one requestCurve notifies on. Since notify needs
         * that monitor, it cannot land between the isEmpty check and wait. An interrupt ends the
         * loop at the next wait.
         */
        private final Thread worker = new Thread() {

            @Override
            public void run() {
                while (true) {
                    var task = mailbox.take();
                    if (task != null) {
                        task.run();
                        continue;
                    }
                    try {
                        synchronized (this) {
                            // A request put since the take is not waited for.
                            if (mailbox.isEmpty()) wait();
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };

        /**
         * Plots samples around centerIndex, with x as milliseconds from the centre. A step of at
         * least one sample gives about one point per pixel: at 48000 Hz, 42 ms spans 2016 samples,
         * a step of about 1.87 on 1080 px. The callback runs outside the lock, even when there are
         * no samples.
         */
        private void computeCurve(float windowMs, float canvasWidth, Runnable callback) {
            synchronized (this) {
                curvePath.reset();
                float[] y = samples.get();
                if (0 < y.length) {
                    float windowSamples = sampleRateHz * windowMs / 1000f;
                    float leftSamples = centerIndex - windowSamples / 2;
                    int first = Math.max((int) Math.floor(leftSamples), 0);
                    int last = Math.min((int) Math.ceil(leftSamples + windowSamples), y.length - 1);
                    float step = Math.max(1, (last - first) / canvasWidth);
                    float s = first;
                    curvePath.moveTo((s - centerIndex) / sampleRateHz * 1000, y[first]);
                    while (s + step <= last) {
                        s += step;
                        int i = Math.round(s);
                        float ms = (i - centerIndex) / sampleRateHz * 1000;
                        curvePath.lineTo(ms, y[i]);
                    }
                    renderedWindowMs = windowMs;
                }
            }
            callback.run();
        }

        /**
         * Returns the shared path itself, so callers read it under this renderer's lock.
         */
        synchronized Path pathFor(float windowMs) {
            if (renderedWindowMs == windowMs) {
                return curvePath;
            }
            return null;
        }

        private static final class Mailbox<T> {

            private T item = null;

            synchronized void put(T newItem) {
                item = newItem;
            }

            synchronized T take() {
                T returnValue = item;
                item = null;
                return returnValue;
            }

            synchronized boolean isEmpty() {
                return item == null;
            }
        }

        /**
         * Clearing the path and renderedWindowMs first keeps an old curve from being drawn over
         * new samples and stops requestCurve from skipping the rebuild.
         */
        synchronized void ingest(float[] input, int sampleRateHz) {
            curvePath.reset();
            renderedWindowMs = 0;
            this.sampleRateHz = sampleRateHz;
            final float widestWindowSamples = SPAN_FACTOR * sampleRateHz / 1000f;
            // Allows the widest window plus 50 ms: at 48000 Hz, ceil(2016 + 2400) = 4416 samples.
            samples.setCapacity((int) Math.ceil(widestWindowSamples + sampleRateHz / 20f));
            samples.append(input);
            float[] y = samples.get();
            int latestSample = y.length - 1;
            // At 48000 Hz with 4416 samples, searchStart is max(1007, 1008) = 1008 and lastSample
            // is 3408, so the peak stays at least half the widest window from each end.
            double searchStart = Math.max(Math.floor(latestSample - widestWindowSamples / 2f - sampleRateHz / 20f), Math.ceil(widestWindowSamples / 2f));
            int firstSample = (int) searchStart;
            int lastSample = (int) Math.floor(y.length - widestWindowSamples / 2f);
            int i = firstSample;
            // 正の区間、続いて負の区間を読み飛ばす
            while (i < lastSample && 0 < y[i]) {
                ++i;
            }
            while (i < lastSample && y[i] < 0) {
                ++i;
            }
            // Unless the range ran out, i now rests on the first non-negative sample after a
            // negative run, and the peak is searched from there.
            final int maxIndex = indexOfMax(y, i, lastSample);
            // Without a peak, the newest sample sits half the widest window right of the centre.
            centerIndex = y.length - 1 - widestWindowSamples / 2f;
            if (0 <= maxIndex && maxIndex < y.length) {
                int left = maxIndex;
                int right = findPeakIndexAbove(y, left, lastSample, y[maxIndex] * 0.99f);
                if (!(left <= right && right < lastSample)) {
                    throw new AssertionError();
                }
                // left ends on the last non-positive sample before the peak, or -1 if there is
                // none.
                while (0 <= left && 0 < y[left]) {
                    --left;
                }
                if (0 <= left) {
                    float lb = y[left];
                    float lbn = y[left + 1];
                    if (lb < lbn) {
                        // Interpolates the zero crossing linearly: with lb = -0.2 and lbn = 0.3,
                        // the centre is left + 0.4.
                        centerIndex = left + (0 - lb) / (lbn - lb);
                    } else {
                        centerIndex = left;
                    }
                }
            }
        }

        /**
         * The first request starts the worker; later ones wake it while holding its monitor, as
         * notify requires.
         */
        synchronized void requestCurve(float windowMs, float canvasWidth, Runnable callback) {
            if (windowMs == renderedWindowMs) {
                return;
            }
            mailbox.put(() -> computeCurve(windowMs, canvasWidth, callback));
            if (worker.getState() == Thread.State.NEW) {
                worker.start();
            } else {
                synchronized (worker) {
                    worker.notify();
                }
            }
        }
    }

    /**
     * Fixed-length history of the newest samples in time order; get returns the internal array
     * itself.
     */
    private static class SampleBuffer {

        private float[] values = new float[0];

        float[] get() {
            return values;
        }

        /**
         * Input at least as long as the buffer fills it with the input's last values; shorter
         * input shifts old values left, so [a b c d e] plus [x y] gives [c d e x y].
         */
        void append(float[] input) {
            final int inputLength = input.length;
            final int n = values.length;
            if (n <= inputLength) {
                System.arraycopy(input, inputLength - n, values, 0, n);
            } else {
                System.arraycopy(values, inputLength, values, 0, n - inputLength);
                System.arraycopy(input, 0, values, n - inputLength, inputLength);
            }
        }

        /**
         * A different size replaces the array with zeros and discards the history.
         */
        void setCapacity(int capacity) {
            if (values.length != capacity) {
                values = new float[capacity];
            }
        }
    }
}
