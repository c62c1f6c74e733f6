package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class PressFeedback {
    /**
     * Flashes the view pressed `times` times, one flash per `duration` ms, pressed for its first
     * half; the handler is bound to the calling thread's looper, so call it from a looper thread.
     */
    public static void flashPressed(final View v, final long duration, final int times) {
        if (times <= 0) return;

        v.setPressed(true);
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(() -> v.setPressed(false), duration / 2);
        handler.postDelayed(() -> flashPressed(v, duration, times - 1), duration);
    }
}
