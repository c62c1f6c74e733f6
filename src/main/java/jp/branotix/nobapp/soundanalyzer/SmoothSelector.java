/*
 * Animates a weight per value so that one selected value rises to 1 while all others fall to 0,
 * one Choreographer frame at a time. select switches the target and schedules frames, advanceFrame
 * moves every weight by the elapsed share of the duration and reschedules until done, and reset
 * snaps the weights at once. Subclasses get onAnimationUpdate on each step and read progress with
 * getWeight.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.view.Choreographer;

import java.util.HashMap;
import java.util.Map;

/**
 * アニメーションしながら{@link #getSelected() 選択された値}が他に入れ替わる。
 *
 * @param <T> アニメーションを遷移する値の型。
 */
public abstract class SmoothSelector<T> {
    /**
     * Keys are never removed, so every value ever selected keeps an entry, and values not in the
     * map weigh 0. A put on an existing key during keySet iteration is not a structural change for
     * HashMap, so the loops here can update while iterating.
     */
    private final Map<T, Float> weights = new HashMap<>();
    private T selected;

    private boolean running = false;
    private float duration = 0;
    private long last_frame_time_ = 0;

    /**
     * The first frame of a run has no previous timestamp and moves nothing. With duration 0.5 s
     * and frames 16.7 ms apart, inc is about 0.033, so a weight goes from 0 to 1 in about 30
     * frames.
     */
    private void advanceFrame(long frameTimeNanos) {
        // Choreographerのフレームコールバックから呼び出され、完了するまで次のフレームを要求する。
        final float elapsed_time; // フレーム更新の間隔[秒]
        if (last_frame_time_ > 0) {
            elapsed_time = (frameTimeNanos - last_frame_time_) / 1000_000_000.0f;
        } else {
            elapsed_time = 0;
        }
        last_frame_time_ = frameTimeNanos;
        // 補完計算の増分と、伝搬させる重み値を算出
        final float inc = elapsed_time / duration;
        // 選択項目の重み更新
        final float sel_weight = Math.min(1, getWeight(selected) + inc);
        weights.put(selected, sel_weight);
        boolean finished = (sel_weight == 1); // 終了判定
        // 今までの選択項目の重み更新
        for (T key : weights.keySet()) {
            // Compared with equals, as the map does.
            if (!key.equals(selected)) {
                final float weight = Math.max(0, getWeight(key) - inc);
                weights.put(key, weight);
                finished = finished && (weight == 0);
            }
        }

        if (finished) { // 終了
            running = false;
            last_frame_time_ = 0;
        } else {
            choreographer.postFrameCallback(frameCallback);
        }
        onAnimationUpdate(finished);
    }
    /**
     * getInstance binds to the calling thread's Looper, so the selector must be built on a Looper
     * thread, and frames run on that thread.
     */
    private final Choreographer choreographer = Choreographer.getInstance();
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            advanceFrame(frameTimeNanos);
        }
    };

    public SmoothSelector(T selected) {
        this.selected = selected;
        weights.put(selected, 1.0f);
    }

    public synchronized void reset() {
        // バックアニメーションを停止
        choreographer.removeFrameCallback(frameCallback);
        // アニメーションの重み値をリセット
        for (T key : weights.keySet()) {
            weights.put(key, 0f);
        }
        weights.put(selected, 1f);
        if (isRunning()) {
            running = false;
            last_frame_time_ = 0;
            onAnimationUpdate(true);
        }
    }

    /**
     * 指定された値の重みを取得する。
     * @param obj 重みを取得する値。
     * @return 重みの値。
     */
    public synchronized float getWeight(T obj) {
        final Float value = weights.get(obj);
        return (value != null)? value : 0;
    }

    /**
     * 現在選択されている値を取得する。
     * @return 選択されている値。
     */
    public synchronized T getSelected() {
        return selected;
    }

    /**
     * アニメーション実行の状態を取得する。
     * @return 実行中の場合はtrue、そうでない場合はfalse。
     */
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * 指定された値が選択された状態になるようにアニメーションを開始する。
     * @param obj 選択された状態としたい値。
     * @param duration アニメーション移行完了までの時間[秒]。
     */
    public synchronized void select(T obj, float duration) {
        running = true;
        selected = obj;
        this.duration = duration;
        // A duration of 0 or less snaps through reset; since running was just set, reset then
        // reports onAnimationUpdate(true) at once.
        if (this.duration > 0) {
            // 次のフレームからアニメーションを開始
            choreographer.removeFrameCallback(frameCallback);
            choreographer.postFrameCallback(frameCallback);
        } else {
            reset();
        }
    }

    /**
     * 補完の進行状況が更新されたことを通知するコールバック。
     * @param is_finished 補完が完了した場合は true、進行中の場合は false。
     */
    protected abstract void onAnimationUpdate(boolean is_finished);
}
