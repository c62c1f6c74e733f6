/*
 * Renders the analyzer screen to a bitmap on a background thread and hands it to an ImageSaver as
 * PNG, after which ImageSaveListener takes over. It stops early with a toast if external storage
 * is not mounted. Rendering failures go through reportError, which records the exception, logs it
 * and shows a failure toast. The flash animation is posted to the UI handler rather than run here.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Date;

import jp.branotix.nobapp.soundanalyzer.free.R;

class ScreenshotThread extends Thread {
    final MainActivityBase activity;

    ScreenshotThread(MainActivityBase a) {
        super();
        activity = a;
    }

    private void animateFlash() {
        View flash = activity.views.flashView;
        // The flash starts at 20% opacity and fades to fully transparent over half a second.
        final float maxFlash = 0.2f;
        final int DURATION = 500;  // 0.5 sec

        flash.setAlpha(maxFlash);
        androidx.core.view.ViewCompat.animate(flash)
                .setDuration(DURATION)
                .setListener(null)
                .alpha(0.0f)
                .start();
    }

    @Override
    public void run() {
        if (!ImageSaver.isExternalStorageMounted()) {
            activity.showToast(R.string.message_external_storage_not_available,
                    Toast.LENGTH_LONG);
            return;
        }

        final int bgColor = ContextCompat.getColor(activity, R.color.analyzer_background);
        Bitmap bitmap;
        try {
            bitmap = activity.views.renderScreenshot(bgColor, activity.isRecording(), 500);
        } catch (Exception e) {
            reportError(e);
            return;
        }

        // Animation must run in UI thread
        activity.uiHandler.post(this::animateFlash);

        String name = activity.fileNameFormat.format(new Date());
        ImageSaver saver
                = new ImageSaver(activity.getApplicationContext(), activity.permissionHelper,
                Bitmap.CompressFormat.PNG, 100);
        // From here the listener owns the bitmap and recycles it on error or cancellation.
        saver.saveImage(bitmap, name, new ImageSaveListener(this, bitmap));
    }

    final void reportError(Throwable e) {
        CrashLogger.recordException(e);
        // String.valueOf turns a null message into the text "null".
        Log.e("SoundAnalyzer", String.valueOf(e.getMessage()));
        activity.showToast(R.string.message_failed_to_save_screenshot,
                Toast.LENGTH_LONG);
    }
}
