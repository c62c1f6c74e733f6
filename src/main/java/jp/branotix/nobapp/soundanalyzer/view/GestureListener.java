/*
 * Turns touches in the left label strip into changes of the waterfall's decibel shift. A drag past
 * a 16 dp dead zone moves the shift, a fling starts a FlingTask, and a double tap animates the
 * shift back to zero. Outside the strip, a double tap can cycle the color map. draggedShift and
 * flingVelocity are shared with FlingTask. onDown in the strip clears both, so each gesture starts
 * from the range's current shift and any running fling stops.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {

    final WaterfallView waterfall;
    /**
     * Stays null until a drag or fling begins; it then holds the running shift, which may grow
     * past the ±20 clamp that DecibelRange applies to the stored value.
     */
    Float draggedShift = null;
    private final ValueAnimator animator = new ValueAnimator();
    /**
     * Fling speed in px/s; null means no fling, and FlingTask exits when it sees null.
     */
    Float flingVelocity;

    GestureListener(WaterfallView waterfall) {
        super();
        this.waterfall = waterfall;

        // 初期化時点ではアニメーションを終了状態にしておく
        animator.setFloatValues(0f);
        animator.end();

        // リスナーを１回のみ設定
        animator.addUpdateListener(this::applyAnimatedValue);
        flingVelocity = null;
    }

    private boolean isInLabelArea(MotionEvent event) {
        // The touch zone is at least 48 dp wide, so it exists even when labelWidth is 0.
        final float boundary = Math.max(waterfall.getScaledLabelWidth(), waterfall.density * 48.0f);
        return event.getX() < boundary;
    }

    /**
     * アニメーション中の値をデシベルのシフト量に反映します。
     *
     * @param animation 実行中のアニメーション
     */
    private void applyAnimatedValue(ValueAnimator animation) {
        final float value = (float) animation.getAnimatedValue();
        waterfall.getDecibelRange().setShift(value);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if(isInLabelArea(event)) {
            // Cancelling first lets a second double tap restart the reset from the current shift.
            animator.cancel();
            animator.setFloatValues(waterfall.getDecibelRange().getShift(), 0);
            animator.setDuration(200);
            animator.start();
            return true;
        }
        if(waterfall.toggleColorMapByDoubleTap) {
            waterfall.cycleColorMap();
            return true;
        }
        return false; // それ以外はタッチを処理しない
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (isInLabelArea(event)) {
            draggedShift = null;
            flingVelocity = null;
            return true; // 正常にタッチを受け付け
        }
        // Outside the strip, the rest of the gesture reaches this view only when optional color
        // maps are enabled.
        return waterfall.optionalColorMapsEnabled;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if(isInLabelArea(event1)) {
            flingVelocity = velocityY;
            // Points against the fling direction; FlingTask turns this ±16000 into a 256 px/s
            // slowdown per 16 ms frame.
            final float animationStep = -Math.signum(flingVelocity) * 1000f * 16f; // 1frame 16ms とした move step
            // Runs FlingTask on the looper of the thread that delivers the touch events.
            final Handler handler = new Handler(Looper.myLooper());

            handler.post(new FlingTask(this, animationStep, handler));
        }
        return super.onFling(event1, event2, velocityX, velocityY); // デフォルト処理も行う
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if(isInLabelArea(event1)) {
            final WaterfallView.DecibelRange range = waterfall.getDecibelRange();
            if (draggedShift == null) {
                // The shift only starts following once the finger is more than 16 dp from the down
                // point; until then draggedShift stays null.
                final double distance = Math.hypot(event2.getX()-event1.getX(), event2.getY()-event1.getY());
                if (distance > 16 * waterfall.density) {
                    draggedShift = range.getShift();
                }
            }
            if (draggedShift != null) {
                // distanceY is the previous y minus the current y, so dragging down adds shift; a
                // drag over the full view height moves the shift by one span, 40 dB with the
                // defaults.
                final float delta = - distanceY / waterfall.getHeight();
                draggedShift += range.getSpan() * delta;
                range.setShift(draggedShift);
            }
            return true;
        }
        return super.onScroll(event1, event2, distanceX, distanceY);
    }
}
