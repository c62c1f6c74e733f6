/*
 * Animates a fling of the decibel shift on the handler it is posted to. Each 16 ms frame slows the
 * listener's flingVelocity by a fixed step, adds the matching amount to draggedShift and applies
 * it to the range. It reposts itself until the velocity crosses zero, the shift reaches its ±20
 * limit, or flingVelocity becomes null.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.os.Handler;

class FlingTask implements Runnable {
    final GestureListener listener;
    final float stepPerFrame;
    final Handler handler;

    FlingTask(GestureListener listener, float stepPerFrame, Handler handler) {
        this.listener = listener;
        this.stepPerFrame = stepPerFrame;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (listener.flingVelocity == null) {
            return;
        }
        // With stepPerFrame at ±16000, each frame removes 256 px/s of speed, e.g. −1000 becomes
        // −744.
        listener.flingVelocity += stepPerFrame * 16f / 1000f;
        if (listener.flingVelocity * stepPerFrame >= 0) { // Sign is changed i.e. stepped over
            listener.flingVelocity = null;
            return;
        }

        final WaterfallView.DecibelRange range = listener.waterfall.getDecibelRange();
        if (listener.draggedShift == null) {
            listener.draggedShift = range.getShift();
        }
        listener.draggedShift += range.getSpan() * listener.flingVelocity * 16f/1000f/ listener.waterfall.getHeight();
        range.setShift(listener.draggedShift);
        if (range.getShiftLimit(listener.flingVelocity) == 0) { // シフトが限界に達したら停止
            listener.flingVelocity = null;
            return;
        }
        handler.postDelayed(this, 16);
    }
}
