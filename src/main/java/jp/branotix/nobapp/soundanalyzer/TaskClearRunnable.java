/*
 * Runs on the UI handler to hide the picture thumbnail once a DelayedTask fires.
 */
package jp.branotix.nobapp.soundanalyzer;

class TaskClearRunnable implements Runnable {
    final DelayedTask delayedTask;

    TaskClearRunnable(DelayedTask task) {
        delayedTask = task;
    }

    @Override
    public void run() {
        // Clears the field only if no newer task has replaced it.
        if (delayedTask.activity.thumbnailTask == delayedTask) {
            delayedTask.activity.thumbnailTask = null;
        }

        delayedTask.activity.hidePictureThumbnail();
    }
}
