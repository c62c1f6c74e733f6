/*
 * Shows dialogs and remembers them so they can all be dismissed at once. While any tracked dialog
 * exists, a timer task runs every second to drop dialogs that are no longer showing, and it
 * cancels itself once the list is empty; showDialog starts it again. All access to the list and
 * the task, including from the timer thread, goes through the tracker's monitor.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.Dialog;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class DialogTracker {
    private final List<Dialog> dialogs = new ArrayList<>();
    private final Timer timer = new Timer();
    private TimerTask pruneTask = null;
    private synchronized void startPruning() {
        if (pruneTask != null) {
            return;
        }
        pruneTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (DialogTracker.this) {
                    for (final Iterator<Dialog> i = dialogs.iterator(); i.hasNext();) {
                        final Dialog dialog = i.next();
                        if (!dialog.isShowing()) {
                            i.remove();
                        }
                    }
                    if (dialogs.isEmpty()) {
                        stopPruning();
                    }
                }
            }
        };
        // First run comes after one second, then every second, on the Timer's own thread.
        timer.schedule(pruneTask, 1000, 1000);
    }
    private synchronized void stopPruning() {
        if (pruneTask != null) {
            pruneTask.cancel();
            pruneTask = null;
        }
    }

    /**
     * Dismisses and forgets each tracked dialog. The pruning task stays scheduled and stops itself
     * on its next run when it finds the list empty.
     */
    synchronized void dismissAll() {
        for (final Iterator<Dialog> i = dialogs.iterator(); i.hasNext();) {
            i.next().dismiss();
            i.remove();
        }
    }

    synchronized void showDialog(final Dialog dialog) {
        try {
            dialog.show();
        } catch (final WindowManager.BadTokenException e) {
            // A dialog whose window token is no longer valid is neither shown nor tracked, and
            // pruning is not started for it.
            return;
        }
        dialogs.add(dialog);
        startPruning();
    }
}
