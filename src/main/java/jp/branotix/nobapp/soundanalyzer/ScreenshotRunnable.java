/*
 * Runs on the UI handler after a screenshot is saved, showing the screenshot hint dialog with a
 * ScreenshotSaveCallback that carries this runnable's URI and listener onward.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.net.Uri;

import jp.branotix.nobapp.soundanalyzer.free.R;

class ScreenshotRunnable implements Runnable {
    final Uri uri;
    final ImageSaveListener listener;

    ScreenshotRunnable(ImageSaveListener listener, Uri uri) {
        this.listener = listener;
        this.uri = uri;
    }

    @Override
    public void run() {
        listener.thread.activity.showHintDialog("screenshot",
                R.string.hint_screenshot, true,
                new ScreenshotSaveCallback(this));
    }
}
