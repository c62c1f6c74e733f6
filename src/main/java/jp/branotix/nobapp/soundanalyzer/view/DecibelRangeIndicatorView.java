/*
 * Draws a vertical colour bar and a faint band showing which part of a spectrum plot's vertical
 * axis a waterfall's decibel range covers, and fades in on show(). updateRange turns the two
 * levels into fractions of the plot height and regenerateBitmap paints the colour map into a
 * one-pixel-wide bitmap that onDraw stretches over the bar. Layout, size and visibility changes
 * rebuild the bitmap. Once fully shown, the view fades out again after 1.5 s.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.branotix.nobapp.soundanalyzer.SpectrumView;

public class DecibelRangeIndicatorView extends View {
    /**
     * Animates the view's alpha. A completed fade-in schedules hideTask, and fadeIn removes any
     * scheduled hide before it starts. The view is held weakly; once it is gone, alpha reads as 0
     * and updates are dropped.
     */
    private static class Fader {
        private final ValueAnimator animator = new ValueAnimator();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean pending = false;
        private final WeakReference<View> viewRef;
        private final Runnable hideTask;

        Fader(final View view) {
            this.viewRef = new WeakReference<>(view);
            // A single value followed by end() sets the animated value to the current alpha, and
            // the listeners are added afterwards, so this setup schedules no hide.
            final float initialValue = (view.getVisibility() == View.VISIBLE) ? view.getAlpha() : 0.0f;
            animator.setFloatValues(initialValue);
            animator.end();
            animator.addUpdateListener(this::onAlphaUpdate);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    pending = false;
                    // Only a finished fade-in ends at exactly 1; a fade-out ends at 0 and
                    // schedules nothing.
                    if ((float)animator.getAnimatedValue() == 1.0f) {
                        handler.postDelayed(hideTask, 1500);
                    }
                }
            });
            hideTask = Fader.this::fadeOut;
        }

        private float currentAlpha() {
            View view = viewRef.get();
            if (view == null) return 0.0f;
            return (view.getVisibility() == View.VISIBLE) ? view.getAlpha() : 0.0f;
        }

        private void onAlphaUpdate(ValueAnimator animation) {
            handler.post(Fader.this::applyAlpha);
        }

        private void fadeOut() {
            final float currentAlpha = currentAlpha();
            // Fade-out time scales with the starting alpha: 1 takes 300 ms, 0.5 takes 150 ms.
            animator.setDuration(Math.round(300 * currentAlpha));
            animator.setFloatValues(currentAlpha, 0.0f);
            animator.start();
        }

        private void applyAlpha() {
            View view = viewRef.get();
            if (view != null) {
                float alpha = (float)animator.getAnimatedValue();
                view.setAlpha(alpha);
                // At 0 the view becomes INVISIBLE, which currentAlpha then also reports as 0.
                view.setVisibility(alpha <= 0.0f ? View.INVISIBLE : View.VISIBLE);
            }
        }

        void fadeIn() {
            handler.removeCallbacks(hideTask);
            // While a fade-in runs, repeated show() calls only push back the hide. A running
            // fade-out leaves pending false, so it is cancelled and reversed from the current
            // alpha.
            if (pending) return;
            animator.cancel();
            float currentAlpha = currentAlpha();
            // Fade-in time scales with the missing alpha: from 0 it takes 150 ms, from 0.6 it
            // takes 60 ms.
            animator.setDuration(Math.round(150 * (1 - currentAlpha)));
            animator.setFloatValues(currentAlpha, 1.0f);
            animator.start();
            pending = true;
        }
    }

    private final float density = getResources().getDisplayMetrics().density;
    private float barWidth = 4f * density;
    private float rangeTop = 0.25f;
    private float rangeBottom = 0.75f;
    private WaterfallView.ColorMap colorMap = WaterfallView.ColorMap.defaultMap;
    private int bottomMargin = 0;
    private final Fader fader = new Fader(this);

    public void show() {
        fader.fadeIn();
    }

    public void updateRange(SpectrumView spectrum, WaterfallView waterfall) {
        float top = spectrum.getYTop();
        float bottom = spectrum.getYBottom();
        float levelMin = waterfall.getDecibelRange().getMin(true);
        float levelMax = waterfall.getDecibelRange().getMax(true);
        // Linear map where top goes to 0 and bottom to 1: with top 0, bottom -120 and levelMax
        // -20, rangeTop = -20 / -120 ≈ 0.167.
        rangeTop = (levelMax - top) / (bottom - top);
        rangeBottom = (levelMin - top) / (bottom - top);
        colorMap = waterfall.getColorMap();
        bottomMargin = spectrum.getGridMarginBottom();
        // With a zero-area view the bitmap waits for the next size or layout change.
        if (getWidth() * getHeight() > 0) regenerateBitmap();
    }

    private Bitmap bitmap = null;
    private final Rect srcRect = new Rect();
    private final RectF destRect = new RectF();
    private final Paint paint = new Paint();

    private void regenerateBitmap() {
        // A 400 px plot with the range spanning 0.167 to 0.667 gives a 200 px bitmap.
        int bitmapHeight = Math.round((getHeight() - bottomMargin) * (rangeBottom - rangeTop));
        // An empty or inverted range drops the bitmap, and onDraw then draws nothing.
        if (getWidth() * bitmapHeight <= 0) {
            if (bitmap != null) bitmap.recycle();
            bitmap = null;
            invalidate();
            return;
        }
        if (bitmap == null || bitmap.getHeight() != bitmapHeight) {
            if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(1, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        int[] pixels = new int[bitmapHeight];
        for (int i = 0; i < bitmapHeight; i++) {
            // Row 0, the top, takes colorAt(1) and the last row takes colorAt(0), so high levels
            // sit on top.
            float x = 1.0f - i / (float)(bitmapHeight - 1);
            pixels[i] = colorMap.colorAt(x);
        }
        bitmap.setPixels(pixels, 0, 1, 0, 0, 1, bitmapHeight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        float plotHeight = getHeight() - bottomMargin;
        canvas.save();
        // Clipping to the plot area above the bottom margin hides any part of the range that falls
        // outside the axis.
        canvas.clipRect(0, 0, getWidth(), getHeight() - bottomMargin);
        // rectangle
        destRect.set(barWidth, plotHeight * rangeTop, getWidth(), plotHeight * rangeBottom);
        paint.setColor(colorMap.colorAt(0.8f));
        // The band is a quarter-opaque wash of a colour near the top of the map.
        paint.setAlpha(0x40);
        canvas.drawRect(destRect, paint);
        // bar
        destRect.set(0, plotHeight * rangeTop, barWidth, plotHeight * rangeBottom);
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, srcRect, destRect, null);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getVisibility() == VISIBLE) regenerateBitmap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        regenerateBitmap();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) regenerateBitmap();
    }

    public void setBarWidth(float width) {
        if (width != barWidth) {
            barWidth = width;
            invalidate();
        }
    }

    public DecibelRangeIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecibelRangeIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.FILL);
    }
}
