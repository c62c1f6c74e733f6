/*
 * Provides a draggable separator for ResizeableLinearLayout. A touch-down inside a handle band
 * centred along the view's length starts a DragTracker. Once the finger has moved past an 8dp
 * slop, every move event sends its offset from the touch-down point to the parent's resizeBy.
 * Pressing fades in a translucent white overlay over 200ms and releasing fades it out. For
 * capture, the view draws only its base image and asks for no watermark.
 */
package jp.branotix.nobapp.soundanalyzer.view.resizeable;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import jp.branotix.nobapp.soundanalyzer.free.R;

public class ResizerView extends AppCompatImageView implements capture.CaptureAwareView {
    private class DragTracker {
        private final float startX;
        private final float startY;
        private final float slop;
        /**
         * Stays true once the slop is crossed, so later small moves still resize.
         */
        boolean dragging = false;

        DragTracker(float startX, float startY) {
            this.startX = startX;
            this.startY = startY;
            slop = 8 * density;
        }
        void drag(float x, float y) {
            float dx = x - startX;
            float dy = y - startY;
            if (! dragging) {
                var distance = Math.hypot(dx, dy);
                // Distance is measured in the view's own coordinates from the touch-down point.
                dragging = distance >= slop;
                if (! dragging) {
                    return;
                }
            }
            getResizeableParent().resizeBy(ResizerView.this, dx, dy);
        }
    }

    private final float density;

    private float handleSize;
    private DragTracker dragTracker = null;
    private final ValueAnimator pressAnimator = new ValueAnimator();
    private final Paint paint;


    public ResizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ResizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        density = getResources().getDisplayMetrics().density;

        // Ending the animator at 0 makes getAnimatedValue return 0 before the first press, so the
        // Float casts in onDraw and dispatchSetPressed have a value.
        pressAnimator.setFloatValues(0);
        pressAnimator.end();
        pressAnimator.setDuration(200);
        pressAnimator.addUpdateListener(this::onPressFrame);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        readAttributes(attrs, defStyleAttr);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ResizerView, defStyleAttr, 0);
        // Defaults to 50dp when the attribute is absent.
        handleSize = a.getDimension(R.styleable.ResizerView_handleSize, 50 * density);
        a.recycle();
    }

    // タッチ位置が、Resizerの長手方向の中央にあるハンドルの範囲内かどうかを判定する
    private boolean isInHandle(float x, float y) {
        float distance;
        boolean isVertical = getResizeableParent().isVertical();
        // In a vertical layout the resizer lies horizontally, so the handle band is measured along
        // x from its centre.
        if (isVertical) {
            distance = Math.abs(x - getWidth()/2f);
        } else {
            distance = Math.abs(y - getHeight()/2f);
        }

        return distance <= handleSize /2f;
    }


    private void onPressFrame(ValueAnimator self) {
        invalidate();
    }

    private ResizeableLinearLayout getResizeableParent(){
        var parent = getParent();
        if (parent instanceof ResizeableLinearLayout){
            return (ResizeableLinearLayout)parent;
        } else {
            // A ResizerView only works as a direct child of ResizeableLinearLayout.
            throw new AssertionError();
        }
    }


    @Override
    public void setCaptureTime(long captureBegin) {
        // do nothing
    }

    @Override
    public boolean getWatermarkBounds(Rect finalAreaSize) {
        return false;
    }

    @Override
    @SuppressLint("WrongCall")
    public void drawForCapture(Canvas into) {
        super.onDraw(into);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // Restarting from the current animated value lets a press or release reverse smoothly
        // mid-fade instead of jumping.
        pressAnimator.cancel();
        pressAnimator.setFloatValues((Float)pressAnimator.getAnimatedValue(), pressed ? 1 : 0);
        pressAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float alpha = (Float)pressAnimator.getAnimatedValue();
        if (alpha > 0) {
            paint.setColor(Color.WHITE);
            // A full press gives alpha 1 * 102, about 40% of 255.
            paint.setAlpha(Math.round(alpha * 102.0f));

            float w = getWidth();
            float h = getHeight();
            ResizeableLinearLayout.ResizeableLayoutParams lp = (ResizeableLinearLayout.ResizeableLayoutParams)getLayoutParams();
            if (getResizeableParent().isVertical()) {
                // Negative margins shrink the overlay across the view's thickness. For example, a
                // height of 40 with top and bottom margins of -10 each gives a 20px band centred
                // in the view. Non-negative margins leave the overlay at full size.
                h = Math.min(h, h + lp.topMargin + lp.bottomMargin);
            } else {
                w = Math.min(w, w + lp.leftMargin + lp.rightMargin);
            }

            canvas.drawRect((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second touch-down during an active drag is not taken.
                if (dragTracker != null) {
                    break;
                }
                if (isInHandle(x, y)) {
                    dragTracker = new DragTracker(x, y);
                    setPressed(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragTracker != null) {
                    dragTracker.drag(x, y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragTracker != null) {
                    // Read before the tracker is cleared, so a completed drag is consumed here and
                    // does not also click.
                    boolean dragged = dragTracker.dragging;
                    dragTracker = null;
                    setPressed(false);
                    if (dragged) {
                        return true;
                    }
                }
                // Up events without a drag, including touches outside the handle, end as a click;
                // a cancelled touch does not.
                return event.getAction() == MotionEvent.ACTION_CANCEL || performClick();
        }
        return false;
    }

    @Override
    public boolean performClick() {
        // Reports the event as handled whatever the listener result.
        super.performClick();
        return true;
    }
}
