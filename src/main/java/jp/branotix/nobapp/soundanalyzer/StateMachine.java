/*
 * Runs a finite state machine over enum states and events, built from a table mapping each (state,
 * event) pair to a target and an optional delay. postEvent does not apply an event itself. It
 * starts a thread that sleeps for the delay and then calls handleEvent under the machine's lock,
 * and only the most recently scheduled thread may do so. On a change, the old state's listener
 * gets onExit, the state switches, and then the transition listener and the new state's onEnter
 * run, all on that worker thread.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StateMachine< S extends StateMachine.State, T extends StateMachine.Event> {
    //----------------------------------------------------------------------------------------------
    // enum State
    //----------------------------------------------------------------------------------------------
    /**
     * ステートマシンが保持する状態の型を場合分けするための enum のインターフェース。
     * 型安全のためのクラスで、必要なものは何もない。
     */
    interface State {}

    //----------------------------------------------------------------------------------------------
    // enum Event
    //----------------------------------------------------------------------------------------------
    /**
     * ステートマシンに与えるイベントの型を場合分けするための enum のインターフェース。
     * 型安全のためのクラスで、必要なものは何もない。
     */
    interface Event {}

    //----------------------------------------------------------------------------------------------
    // interface StateListener
    //----------------------------------------------------------------------------------------------
    interface StateListener<S extends State, T extends Event> {
        void onEnter(S oldState, T event);
        void onExit(T event, S newState);
    }

    //----------------------------------------------------------------------------------------------
    // interface TransitionListener
    //----------------------------------------------------------------------------------------------
    interface TransitionListener<S extends State, T extends Event> {
        void onTransition(S orig, S dest, T event);
    }

    //----------------------------------------------------------------------------------------------
    // members
    //----------------------------------------------------------------------------------------------
    private static final class Transition<S extends State> {
        final S target;
        final long delay;

        Transition(S target, long delay) {
            this.target = target;
            this.delay = delay;
        }
    }
    private  static final class TransitionTable<S extends State, T extends Event> {
        /**
         * Keyed by source state, then by event.
         */
        private final Map<S, Map<T, Transition<S>>> table = new HashMap<>();
        void add(S state, T event, S target, long delay) {
            Map<T, Transition<S>> outs = table.get(state);
            if (outs == null) {
                table.put(state, (outs = new HashMap<>()));
            }
            if (outs.containsKey(event)) {
                // Two transitions for the same state and event fail at once.
                throw new AssertionError("duplicate transition");
            }
            outs.put(event, new Transition<>(target, delay));
        }
        Transition<S> find(S state, T event) {
            Map<T, Transition<S>> outs = table.get(state);
            return outs == null ? null : outs.get(event);
        }
    }
    private final TransitionTable<S, T> transitions = new TransitionTable<>();
    private final Map<S, StateListener<S, T>> listeners = new HashMap<>();
    private TransitionListener<S, T> transitionListener = null;
    private S currentState;
    /**
     * Latest scheduled worker, or null when none is pending; a worker that no longer matches this
     * field drops its event.
     */
    private Thread transitionThread = null;
    // debugging
    private int transitionCount = 0;
    /**
     * kk is the 1 to 24 hour of the day; used only in the debug log.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("kk:mm:ss.SS", Locale.US);

    //----------------------------------------------------------------------------------------------
    // public interfaces
    public StateMachine(S state) {
        currentState = state;
    }

    public StateMachine<S, T> addTransition(S orig, T event, S dest) {
        return addDelayedTransition(orig, event, dest, 0);
    }

    public StateMachine<S, T> addDelayedTransition(S orig, T event, S dest, long millis) {
        transitions.add(orig, event, dest, millis);
        return this;
    }

    /**
     * A call from a thread other than the pending worker interrupts that worker, clears it and
     * returns without applying this event; the worker itself clears the field and goes on.
     */
    public synchronized void handleEvent(T event) {
        if (transitionThread != null) {
            if (transitionThread != Thread.currentThread()) {
                transitionThread.interrupt();
                transitionThread = null;
                return;
            } else {
                transitionThread = null;
            }
        }
        S orig = currentState;
        S dest = resolveNext(event);
        // No transition, or one back to the same state, leaves dest equal to orig: no listener
        // fires, but the log still records it.
        if (dest != orig) {
            // onExit must come before the switch so the old state's listener is found;
            // notifyTransition and notifyEntered read currentState afterwards and so see the new
            // state.
            notifyExited(event, dest);
            currentState = dest;
            notifyTransition(orig, event);
            notifyEntered(orig, event);
        }
        logTransition(orig, dest, event);
    }

    public synchronized S getState() {
        return currentState;
    }

    /**
     * The delay is taken from the state current at posting time, while the target is resolved when
     * the worker runs; an event with no transition is still scheduled, with no delay, and ends as
     * a no-op.
     */
    public synchronized void postEvent(T event) {
        Transition<S> it = transitions.find(currentState, event);
        if (it != null) {
            scheduleEvent(event, it.delay);
        } else {
            scheduleEvent(event, 0);
        }
    }

    public synchronized StateMachine<S, T> addStateListener(S state, StateListener<S, T> listener) {
        // One listener per state; a later call for the same state replaces it.
        listeners.put(state, listener);
        return this;
    }

    public synchronized StateMachine<S, T> setTransitionListener(TransitionListener<S, T> listener) {
        transitionListener = listener;
        return this;
    }

    //----------------------------------------------------------------------------------------------
    // private members
    //----------------------------------------------------------------------------------------------
    private synchronized void notifyEntered(S oldState, T event) {
        StateListener<S, T> listener = listeners.get(currentState);
        if (listener != null) {
            listener.onEnter(oldState, event);
        }
    }

    private synchronized void notifyExited(T event, S newState) {
        StateListener<S, T> listener = listeners.get(currentState);
        if (listener != null) {
            listener.onExit(event, newState);
        }
    }

    private synchronized void notifyTransition(S orig, T event) {
        TransitionListener<S, T> listener = transitionListener;
        if (listener != null) {
            listener.onTransition(orig, currentState, event);
        }
    }

    private S resolveNext(T event) {
        Transition<S> target = transitions.find(currentState, event);
        return target == null ?  currentState : target.target;
    }

    //----------------------------------------------------------------------------------------------
    // debugging
    //----------------------------------------------------------------------------------------------
    private void logTransition(S orig, S dest, T event) {
        // Logs with the package name as tag, and not at all when the class has no Package.
        Package pkginfo = getClass().getPackage();
        if (pkginfo == null) {
            return;
        }
        String message = String.format("State [%d] %s: %s --[%s]--> %s ************************",
                transitionCount++,
                timeFormat.format(new Date()),
                orig.toString(), event.toString(), dest.toString());
        Log.d(pkginfo.getName(), message);
    }

    private synchronized void scheduleEvent(final T event, final long millis) {
        // Overwriting the field makes an earlier, still-sleeping worker stale without interrupting
        // it; that worker wakes, fails the check below and exits.
        transitionThread = new Thread() {
            @Override
            public void run() {
                if (millis > 0) {
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Holding the lock across the identity check and handleEvent means a worker
                // replaced meanwhile cannot slip in; handleEvent re-enters the same lock.
                synchronized (StateMachine.this) {
                    if (transitionThread == Thread.currentThread()) {
                        handleEvent(event);
                    }
                }
            }
        };
        transitionThread.start();
    }
}
