/*
 * Handles the result of saving a screenshot: on error or cancellation it recycles the bitmap and
 * reports the failure, and on success it moves on to the UI handler.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import jp.branotix.nobapp.soundanalyzer.free.R;

// Called upon saving screenshot completed
class ImageSaveListener implements ImageSaver.SaveCallback {
    final ScreenshotThread thread;
    final Bitmap bitmap;

    ImageSaveListener(ScreenshotThread t, Bitmap b) {
        thread = t;
        bitmap = b;
    }

    @Override
    public void onError(Exception e) {
        bitmap.recycle();
        thread.reportError(e);
    }

    @Override
    public void onCancelled() {
        bitmap.recycle();
        thread.activity.showToast(R.string.message_external_storage_permission_denied,
                Toast.LENGTH_LONG);
    }

    @Override
    public void onSaved(Uri savedUri) {
        // The bitmap is not recycled here, because the thumbnail is later drawn from it.
        thread.activity.uiHandler.post(new ScreenshotRunnable(this, savedUri));
    }
}
