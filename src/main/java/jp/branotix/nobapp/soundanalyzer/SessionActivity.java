/*
 * Drives a session through a small state machine from the activity lifecycle and tells subclasses
 * when the session becomes active or inactive. Resume posts Start, while pause, stop and destroy
 * post Pause. The machine applies events on its own worker thread, and each callback is re-posted
 * to the thread that ran onCreate. The state survives recreation through the saved Bundle only if
 * the activity returns within five seconds. An app-wide start/stop counter logs foreground and
 * background changes.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

abstract class SessionActivity extends AppCompatActivity {
    // State
    enum SessionState implements StateMachine.State {
        DEAD,
        ACTIVE,
        STOPPED,
        PAUSED
    }
    // Event
    enum SessionEvent implements StateMachine.Event {
        Start,
        Pause,
        Resume,
        Stop
    }

    private StateMachine<SessionState, SessionEvent> stateMachine;
    /**
     * Registered in onCreate and removed in onDestroy; its callbacks only write log lines.
     */
    private final ForegroundTracker lifecycleTracker = new ForegroundTracker() {
        @Override
        void onForeground() {
            Log.i("SessionManager", "App coming back from background");
        }

        @Override
        void onBackground() {
            Log.i("SessionManager", "App going to background");
        }
    };

    /**
     * A posted event may still be pending, so this can lag behind the latest request.
     */
    final SessionState getSessionState() {
        return stateMachine.getState();
    }
    /**
     * Requests are applied later on a worker thread; a newer request replaces one that has not run
     * yet.
     */
    final void requestStart() {
        stateMachine.postEvent(SessionEvent.Start);
    }
    private void requestPause() {
        stateMachine.postEvent(SessionEvent.Pause);
    }
    final void requestStop() {
        stateMachine.postEvent(SessionEvent.Stop);
    }
    /**
     * Runs on the onCreate thread after each actual state change; the default does nothing.
     */
    void onSessionStateChanged(SessionState state) {}
    // abstracts
    abstract void onSessionActive();
    /**
     * onSessionActive runs after each entry into ACTIVE and this after each exit from it, both on
     * the onCreate thread.
     */
    abstract void onSessionInactive();
    /**
     * Asked only from onResume while the session is DEAD.
     */
    abstract boolean shouldStartSession();

    //----------------------------------------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start from ACTIVE matches no transition, but posting it still replaces a Pause whose
        // worker has not run yet; STOPPED is left as it is.
        switch (getSessionState()) {
            case ACTIVE:
            case PAUSED:
                requestStart();
                break;
            case DEAD:
                if (shouldStartSession()) {
                    requestStart();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        // Pause only moves ACTIVE to PAUSED; in other states it finds no transition, so repeating
        // it in onStop and onDestroy changes nothing.
        requestPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        requestPause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        requestPause();
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleTracker);
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // state transition
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getApplication().registerActivityLifecycleCallbacks(lifecycleTracker);

        SessionState state;
        if (savedInstanceState != null) {
            String prev = savedInstanceState.getString("SessionManager.state");
            long time = savedInstanceState.getLong("SessionManager.time");
            // A Bundle without these keys yields null or 0 and falls through to DEAD.
            if (prev != null && time > 0) {
                long forceTime = 5000;
                long currentTime = System.currentTimeMillis();
                // Saved state is kept only within 5000 ms of wall-clock time: saved at t and
                // restored at t+3000 it is kept, at t+6000 it is dropped.
                if (currentTime <= time + forceTime) {
                    // valueOf throws IllegalArgumentException if the saved name matches no
                    // constant.
                    state = SessionState.valueOf(prev);
                    // Restoring ACTIVE as PAUSED lets onResume's Start make a real PAUSED to
                    // ACTIVE transition, so onSessionActive runs again for this instance.
                    if (state == SessionState.ACTIVE) {
                        // 強制的に PAUSED へ遷移する
                        state = SessionState.PAUSED;
                    }
                    Log.i("SessionManager", String.format(Locale.US, "Previous state loaded: %s", prev));
                } else {
                    state = SessionState.DEAD;
                    Log.i("SessionManager", String.format(Locale.US, "Old state discarded: %s", prev));
                }
            } else {
                state = SessionState.DEAD;
            }
        } else {
            state = SessionState.DEAD;
        }
        // The machine calls listeners from its worker thread, so each listener posts through this
        // Handler to reach the thread running onCreate.
        final Handler handler = new Handler(Looper.myLooper());
        stateMachine = new StateMachine<>(state);
        // These five edges are the whole table; no edge leads back to DEAD.
        stateMachine
                .addTransition(SessionState.DEAD, SessionEvent.Start, SessionState.ACTIVE)
                .addTransition(SessionState.ACTIVE, SessionEvent.Stop, SessionState.STOPPED)
                .addTransition(SessionState.ACTIVE, SessionEvent.Pause, SessionState.PAUSED)
                .addTransition(SessionState.PAUSED, SessionEvent.Start, SessionState.ACTIVE)
                .addTransition(SessionState.STOPPED, SessionEvent.Start, SessionState.ACTIVE)
                .addStateListener(SessionState.ACTIVE, new StateMachine.StateListener<SessionState, SessionEvent>() {
                    @Override
                    public void onEnter(SessionState oldState, SessionEvent event) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSessionActive();
                            }
                        });
                    }

                    @Override
                    public void onExit(SessionEvent event, SessionState newState) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSessionInactive();
                            }
                        });
                    }
                })
                .setTransitionListener(new StateMachine.TransitionListener<SessionState, SessionEvent>() {
                    @Override
                    public void onTransition(SessionState oldState, SessionState newState, SessionEvent event) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // newState is captured at transition time, so the posted call
                                // reports it even if the machine has moved on since.
                                onSessionStateChanged(newState);
                            }
                        });
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate, which compares this time with the current one.
        outState.putString("SessionManager.state", getSessionState().name());
        outState.putLong("SessionManager.time", System.currentTimeMillis());
        Log.i("SessionManager", String.format(Locale.US, "State saved: %s", getSessionState().name()));
    }

    //----------------------------------------------------------------------------------------------
    // Utilities
    //----------------------------------------------------------------------------------------------
    private static abstract class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        private int runningCount = 0;

        abstract void onForeground();

        abstract void onBackground();

        @Override
        public synchronized void onActivityStarted(Activity activity) {
            // Counts started minus stopped activities app-wide; going from 0 to 1 means
            // foreground, and from 1 to 0 means background.
            runningCount++;
            Log.d("Lifecycle", "RunningActivity++ -> " + runningCount);
            if (runningCount == 1) {
                onForeground();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public synchronized void onActivityStopped(Activity activity) {
            runningCount--;
            Log.d("Lifecycle", "RunningActivity++ -> " + runningCount);
            if (runningCount == 0) {
                onBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    //----------------------------------------------------------------------------------------------
    // debugging
    //----------------------------------------------------------------------------------------------
    final void traceArgs(Object... args) {
    }
}
