/*
 * Shows a group of views, fades them toward a resting alpha after a delay, and removes from layout
 * those whose resting alpha is 0. showViews makes the views visible at full opacity and schedules
 * fadeOutViews. fadeOutViews animates each unpinned view to its resting alpha and schedules
 * hideViews after the fade time; hideViews sets zero-alpha views to GONE inside one layout
 * transition. Pinned views are skipped by all three steps. The Handler uses the constructing
 * thread's Looper, so the delayed steps run on that thread, and construction needs a thread that
 * has a Looper.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ViewAutoHider {

    /**
     * alpha is the level the view fades to, not its current alpha.
     */
    private static class ViewState {
        float alpha;
        boolean pinned = false;
        ViewState(final float alpha) {
            this.alpha = alpha;
        }
    }

    interface AutoHideListener {
        void onShown();
        void onFadeOutStarted();
        void onHidden();
    }

    private final Map<View, ViewState> viewStates = new HashMap<>();
    private final Handler handler = new Handler(Looper.myLooper());
    private final Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOutViews();
        }
    };
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideViews();
        }
    };

    private long displayDuration = 2500;
    /**
     * Durations are in milliseconds. fadeOutDuration also sets the delay from the start of a fade
     * to hideViews, so views go GONE just as the fade ends.
     */
    private long fadeInDuration = 100;
    private long fadeOutDuration = 1500;

    private AutoHideListener listener;

    /**
     * Each view starts unpinned with the given resting alpha. A positive displayDuration shows the
     * views and schedules the fade; zero or a negative value starts the fade-out at once. View
     * does not override equals, so a view passed twice keeps a single entry.
     */
    ViewAutoHider(final View[] views, final float alpha, final long displayDuration) {
        for (final View view : views) {
            viewStates.put(view, new ViewState(alpha));
        }
        if (displayDuration > 0) {
            showViews(displayDuration);
        } else {
            fadeOutViews();
        }
    }

    /**
     * Cancels any pending fade and hide steps first, so at most one of each is queued, and then
     * restarts the hide timer. Calling it again during a fade pushes hideViews back by a full
     * fadeOutDuration.
     */
    private synchronized void fadeOutViews() {
        // Remove all callbacks
        handler.removeCallbacks(fadeOutRunnable);
        handler.removeCallbacks(hideRunnable);
        for (final Map.Entry<View, ViewState> entry : viewStates.entrySet()) {
            if (!entry.getValue().pinned) {
                ViewCompat.animate(entry.getKey())
                        .setDuration(fadeOutDuration)
                        .alpha(entry.getValue().alpha)
                        .setListener(null)
                        .start();
            }
        }
        // And hide the views
        handler.postDelayed(hideRunnable, fadeOutDuration);
        if (listener != null) {
            listener.onFadeOutStarted();
        }
    }

    /**
     * Only views whose resting alpha is exactly 0 are removed; with a nonzero resting alpha the
     * views stay visible but dimmed. One transition is begun on the first view's parent, so every
     * view to hide must share that parent, or an AssertionError is thrown. onHidden fires even
     * when no view was hidden.
     */
    private synchronized void hideViews() {
        final List<View> viewsToHide = new ArrayList<>();
        for (final Map.Entry<View, ViewState> entry : viewStates.entrySet()) {
            final ViewState state = entry.getValue();
            if (state.pinned) {
                continue;
            }
            if (state.alpha == 0.0f) {
                final View view = entry.getKey();
                if (view.getVisibility() != View.GONE) {
                    viewsToHide.add(view);
                }
            }
        }
        if (viewsToHide.size() > 0) {
            final ViewGroup parent = (ViewGroup)viewsToHide.get(0).getParent();
            final Transition trans = new AutoTransition();
            trans.setStartDelay(0L)
                    .setDuration(250);
            TransitionManager.beginDelayedTransition(
                    parent,
                    trans);
            for (final View view : viewsToHide) {
                if (view.getParent() != parent) {
                    throw new AssertionError();
                }
                view.setVisibility(View.GONE);
            }
        }
        if (listener != null) {
            listener.onHidden();
        }
    }

    /**
     * Views that are not VISIBLE are made visible at alpha 0 inside a 250ms layout transition
     * targeted at them, then faded to 1; views that are visible but dimmed are only faded. onShown
     * fires only when some view changed, but the fade-out is always rescheduled, so calling
     * showViews(2500) repeatedly keeps the views up until 2.5s after the last call.
     */
    synchronized void showViews(final long newDisplayDuration) {
        handler.removeCallbacks(fadeOutRunnable);
        handler.removeCallbacks(hideRunnable);
        final List<View> viewsToShow = new ArrayList<>();
        final List<View> viewsToShowForTransition = new ArrayList<>();
        for (final Map.Entry<View, ViewState> entry : viewStates.entrySet()) {
            final View view = entry.getKey();
            final ViewState state = entry.getValue();
            if (state.pinned) {
                continue;
            }
            if (view.getVisibility() != View.VISIBLE) {
                viewsToShowForTransition.add(view);
                viewsToShow.add(view);
            } else if (view.getAlpha() < 1.0f) {
                viewsToShow.add(view);
            }
        }
        if (viewsToShow.size() > 0) {
            if (viewsToShowForTransition.size() > 0) {
                final Transition insertTransition  = new AutoTransition();
                for (final View view : viewsToShowForTransition) {
                    insertTransition.addTarget(view);
                }
                insertTransition.setDuration(250);
                TransitionManager.beginDelayedTransition(
                        (ViewGroup)viewsToShowForTransition.get(0).getParent(),
                        insertTransition);
                for (final View view : viewsToShowForTransition) {
                    view.setVisibility(View.VISIBLE);
                    // Alpha is set after the view becomes VISIBLE so the fade below starts from
                    // fully transparent.
                    view.setAlpha(0.0f);
                }
            }
            for (final View view : viewsToShow) {
                ViewCompat.animate(view)
                        .setDuration(fadeInDuration)
                        .alpha(1.0f)
                        .setListener(null)
                        .start();
            }
            if (listener != null) {
                listener.onShown();
            }
        }
        handler.postDelayed(fadeOutRunnable, newDisplayDuration);
    }

    synchronized void setDisplayDuration(final long displayDuration) {
        if (this.displayDuration == displayDuration) {
            return;
        }
        this.displayDuration = displayDuration;
    }

    /**
     * Unknown views and unchanged flags are ignored. Pinning cancels any running animation and
     * snaps the view to full opacity without changing its visibility, so a GONE view stays GONE.
     * Unpinning fades the view to its resting alpha right away, and the next hideViews run removes
     * it if that alpha is 0.
     */
    synchronized void setPinned(final View view, final boolean pinned) {
        final ViewState state = viewStates.get(view);
        if (state == null) {
            return;
        }
        if (state.pinned == pinned) {
            return;
        }
        state.pinned = pinned;
        ViewCompat.animate(view).cancel();
        if (pinned) {
            view.setAlpha(1.0f);
        } else {
            ViewCompat.animate(view)
                    .setDuration(fadeOutDuration)
                    .alpha(state.alpha)
                    .setListener(null)
                    .start();
        }
    }
}
