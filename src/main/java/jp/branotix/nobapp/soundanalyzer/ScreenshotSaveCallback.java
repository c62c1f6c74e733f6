package jp.branotix.nobapp.soundanalyzer;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

import jp.branotix.nobapp.soundanalyzer.free.R;

// Called back from the screenshot hint dialog.
// Shows the thumbnail of the saved screenshot.
class ScreenshotSaveCallback implements MainActivityBase.HintDismissListener {
    final ScreenshotRunnable runnable;

    ScreenshotSaveCallback(ScreenshotRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onHintDismissed(boolean ignored) {
        // When ignored is true the saved toast is skipped, but the thumbnail is still built and
        // shown either way.
        if (!ignored) {
            runnable.listener.thread.activity.showToast(R.string.message_saved_screenshot, Toast.LENGTH_SHORT);
        }

        // The thumbnail is built before the recycle below, because createThumbnail reads
        // listener.bitmap and recycling first would leave it unreadable.
        ImageSaveListener listener = runnable.listener;
        // Generate a thumbnail
        Drawable thumbnail = listener.thread.activity.createThumbnail(listener.bitmap);

        // Recycle a screenshot bitmap
        runnable.listener.bitmap.recycle();

        // Show a thumbnail and relevant buttons
        runnable.listener.thread.activity.showScreenshotThumbnail(thumbnail, runnable.uri);
    }
}
