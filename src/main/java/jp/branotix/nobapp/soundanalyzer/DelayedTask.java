/*
 * Timer task that, when fired, posts a TaskClearRunnable for itself to the activity's UI handler.
 */
package jp.branotix.nobapp.soundanalyzer;

import java.util.TimerTask;

class DelayedTask extends TimerTask {
    final MainActivityBase activity;

    DelayedTask(MainActivityBase a) {
        super();
        activity = a;
    }

    @Override
    public void run() {
        activity.uiHandler.post(new TaskClearRunnable(this));
    }
}
