/*
 * Shows a countdown of whole seconds as a number label and a progress bar that drains from 1000 to
 * 0 over the whole count. start() runs a one-second ValueAnimator repeated once per remaining
 * second, whose repeats lower the label, and posts a separate task after count seconds that ends
 * the animator and reports onFinish. cancel() removes that task, cancels the animator and reports
 * onCancel. A non-null pendingTask means running, while a non-null animator makes start() refuse.
 * Methods lock on the view itself, and the handler runs on the constructing thread's looper.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import jp.branotix.nobapp.soundanalyzer.free.R;

public class CountDownTimerView extends FrameLayout {
    /**
     * Mutable box so the anonymous listeners can share and lower the count, which a captured local
     * could not do.
     */
    private static final class RemainingCount {
        int remaining;

        RemainingCount(int count) {
            this.remaining = count;
        }
    }

    public interface CountdownListener {
        /**
         * Called when Count-down finished.
         */
        void onFinish();

        /**
         * Called when Count-down canceled.
         */
        void onCancel();
    }

    private final ProgressBar progressBar;
    private final TextView countText;
    private ValueAnimator animator = null;
    private final Handler handler = new Handler(Looper.myLooper());
    private Runnable pendingTask = null;
    private CountdownListener listener = null;

    public CountDownTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * For count 3 the animator runs 1000 to 0 three times over 3 s; the accelerating interpolator
     * makes each second's slice drain slowly at first and fast at its end.
     */
    private synchronized void startCountdown(int count) {
        progressBar.setMax(1000);
        progressBar.setProgress(1000);
        animator = ValueAnimator.ofInt(1000, 0);
        animator.setDuration(1000);
        // Count must be at least 1: count 1 gives zero repeats, a single pass.
        animator.setRepeatCount(count - 1);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new AccelerateInterpolator(5.0f));
        final RemainingCount remaining = new RemainingCount(count);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                synchronized (CountDownTimerView.this) {
                    // Clears the field only if it still holds this animator, so an end from an
                    // older animator cannot drop a newer one.
                    if (animation == CountDownTimerView.this.animator)
                        CountDownTimerView.this.animator = null;
                }
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Each repeat marks one elapsed second, so the label goes 3, 2, 1 for count 3.
                remaining.remaining--;
                countText.setText(String.format(Locale.US, "%d", remaining.remaining));
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Seconds still to run plus the current slice, scaled to 0-1000: for count 3 on
                // the first pass, val goes 2000+1000 to 2000+0, so progress falls from 1000 to
                // 667.
                int val = (remaining.remaining - 1) * 1000 + (int)CountDownTimerView.this.animator.getAnimatedValue();
                int progress = Math.round((float)val / count); // progress: 0 - 1000
                progressBar.setProgress(progress);
            }
        });
        countText.setText(String.format(Locale.US, "%d", count));
        countText.requestLayout();
        animator.start();
    }

    private synchronized void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public synchronized void cancel() {
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            cancelAnimation();
            // Fields are cleared before onCancel runs, so the callback sees a stopped view;
            // nothing happens when no countdown is pending.
            CountdownListener listener = this.listener;
            this.listener = null;
            pendingTask = null;
            listener.onCancel();
        }
    }

    public synchronized boolean isRunning() {
        return (pendingTask != null);
    }

    public synchronized void start(final int count, final CountdownListener callback) {
        if (animator != null)
            throw new IllegalStateException("CountDownTimerView is already running");
        this.listener = callback;
        this.pendingTask = new Runnable() {
            @Override
            public void run() {
                synchronized (CountDownTimerView.this) {
                    if (CountDownTimerView.this.pendingTask != null) {
                        // Ends the animator too, so onFinish may start a new countdown.
                        cancelAnimation();
                        callback.onFinish();
                        CountDownTimerView.this.pendingTask = null;
                        CountDownTimerView.this.listener = null;
                    }
                }
            }
        };
        startCountdown(count);
        // Finishing is driven by this delayed task rather than by the animator's end, and its
        // delay matches count one-second passes.
        handler.postDelayed(this.pendingTask, count * 1000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Label height is a fixed share of the view: h = 140 px gives 40 px text.
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 3.5f);
    }

    public CountDownTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The inflated layout must contain countDownBar and countDownText, which the final fields
        // below require.
        LayoutInflater.from(getContext()).inflate(R.layout.count_down_timer_view, this, true);
        progressBar = findViewById(R.id.countDownBar);
        countText = findViewById(R.id.countDownText);
    }
}
