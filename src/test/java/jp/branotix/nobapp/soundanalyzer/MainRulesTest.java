/*
 * Tests of the rules behind the main screen. They cover the sample rate choice (reached through
 * reflection on a private method), ObservableSet's listener calls, StateMachine's notification
 * order and posted events, and the session's start, restore and resume-throttle behaviour. The
 * session tests launch through Start or build MainActivity directly, and those built directly are
 * torn down through MainScreenTest.controller. Start.close runs after every test.
 */
package jp.branotix.nobapp.soundanalyzer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.branotix.nobapp.soundanalyzer.free.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainRulesTest {

    @After
    public void close() {
        Start.close();
    }

    /** chooseSampleRate(param, maxFreq, minFreq, fps) as {sampleRate, windowSize, chunkSize}, or null. */
    private static int[] choose(AudioUtils.ParamSet param, int maxFreq, float minFreq, float fps) throws Exception {
        // The private method is found by its exact parameter list, so a changed signature fails
        // here with NoSuchMethodException.
        final Method method = MainActivityBase.class.getDeclaredMethod("chooseSampleRate",
                AudioUtils.ParamSet.class, int.class, float.class, float.class);
        method.setAccessible(true);
        // The activity is built but not set up, so no lifecycle method has run when
        // chooseSampleRate is called.
        final Object config = method.invoke(Robolectric.buildActivity(MainActivity.class).get(), param, maxFreq, minFreq, fps);
        // A null result means the source opened at no rate.
        if (config == null) return null;
        // The configuration's private fields are read by name, in the order sampleRate,
        // windowSize, chunkSize.
        return new int[] { ReflectionHelpers.getField(config, "sampleRate"),
                ReflectionHelpers.getField(config, "windowSize"), ReflectionHelpers.getField(config, "chunkSize") };
    }

    @Test
    public void chooseSampleRateTakesTheSmallestRateThatCoversTheMaximumFrequency() throws Exception {
        // A default mono 16-bit source is used for the cases that have a configuration.
        final AudioUtils.ParamSet mic = new AudioUtils.ParamSet(
                MediaRecorder.AudioSource.DEFAULT, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The window doubles from 128 until one bin is no wider than the minimum frequency.
        assertEquals(asList(44100, 4096, 1470), asList(box(choose(mic, 22050, 20, 30))));
        // For max 8000 the smallest rate covering 2 × 8000 is 16000. The window doubles from 128
        // while 16000/window > 50: 125, then 62.5, then 31.25, so 512. The chunk is 16000/60 =
        // 266.67, truncated to 266.
        assertEquals(asList(16000, 512, 266), asList(box(choose(mic, 8000, 50, 60))));
        // For max 24000 the rate is 48000. 48000/2048 = 23.4 is still above 20, while 48000/4096 =
        // 11.7 is not, so the window is 4096. The chunk is 48000/30 = 1600.
        assertEquals(asList(48000, 4096, 1600), asList(box(choose(mic, 24000, 20, 30))));
        // No rate reaches twice the maximum: the highest one.
        assertEquals(asList(192000, 16384, 6400), asList(box(choose(mic, 200000, 20, 30))));
        // A chunk holds at least 128 samples.
        assertEquals(128, choose(mic, 8000, 50, 1000)[2]);
        // A source that opens at no rate has no configuration.
        assertNull(choose(new AudioUtils.ParamSet(
                MediaRecorder.AudioSource.DEFAULT, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT), 22050, 20, 30));
    }

    /**
     * Boxing lets asList build a List<Integer> that equals asList of int literals; asList of an
     * int[] would give a list of one array.
     */
    private static Integer[] box(int[] values) {
        final Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) boxed[i] = values[i];
        return boxed;
    }

    @Test
    public void startupSetReportsEachChangeOnceOnTheOwnerThread() throws Exception {
        final ObservableSet<String> set = new ObservableSet<>();
        final List<String> calls = new ArrayList<>();
        // Each call records the sign, the item, the set's size at that moment, and whether it ran
        // on the main looper.
        set.setListener(new ObservableSet.SetListener<String>() {
            @Override
            public void onItemAdded(String item, Set<String> all) {
                calls.add("+" + item + all.size() + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onItemRemoved(String item, Set<String> all) {
                calls.add("-" + item + all.size() + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        set.add("a");
        // Adding an item the set already holds reports nothing.
        set.add("a");
        // The add from another thread is not reported until the paused main looper is idled. It
        // then arrives on the main thread with the size 2.
        final Thread other = new Thread(() -> set.add("b"));
        other.start();
        other.join();
        assertEquals(asList("+a1true"), calls);
        ShadowLooper.idleMainLooper();
        assertEquals(asList("+a1true", "+b2true"), calls);
        set.remove("a");
        // Removing an absent item reports nothing.
        set.remove("a");
        assertEquals(asList("+a1true", "+b2true", "-a1true"), calls);
    }

    /**
     * These small enums give the machine tests their states and events.
     */
    private enum S implements StateMachine.State { A, B, C }

    private enum E implements StateMachine.Event { GO, OTHER }

    @Test
    public void stateMachineNotifiesExitTransitionAndEnterInOrder() {
        final List<String> calls = new ArrayList<>();
        // A single transition from A on GO to B is declared, so the second GO in B has no
        // transition.
        final StateMachine<S, E> machine = new StateMachine<S, E>(S.A)
                .addTransition(S.A, E.GO, S.B)
                .setTransitionListener((from, to, event) -> calls.add(from + ">" + to));
        // A listener on every state shows which states are exited and entered, and in what order.
        for (final S state : S.values())
            machine.addStateListener(state, new StateMachine.StateListener<S, E>() {
                @Override
                public void onEnter(S oldState, E event) {
                    calls.add("enter " + state);
                }

                @Override
                public void onExit(E event, S newState) {
                    calls.add("exit " + state);
                }
            });
        machine.handleEvent(E.GO);
        assertEquals(S.B, machine.getState());
        assertEquals(asList("exit A", "A>B", "enter B"), calls);
        // An event without a transition leaves the state and tells nobody.
        machine.handleEvent(E.GO);
        assertEquals(S.B, machine.getState());
        assertEquals(3, calls.size());
        // Declaring a second transition for a state and event that already have one throws
        // AssertionError.
        assertThrows(AssertionError.class, () -> machine.addTransition(S.A, E.GO, S.C));
    }

    @Test
    public void stateMachineKeepsOnlyTheLastPostedEvent() throws Exception {
        // GO from A is delayed by 1000 ms. The C on GO to B transition lets the test show that a
        // dropped GO never runs later.
        final StateMachine<S, E> machine = new StateMachine<S, E>(S.A)
                .addDelayedTransition(S.A, E.GO, S.B, 1000)
                .addTransition(S.A, E.OTHER, S.C)
                .addTransition(S.C, E.GO, S.B);
        machine.postEvent(E.GO);
        Thread.sleep(50);
        // 50 ms after posting, the delayed transition has not fired.
        assertEquals(S.A, machine.getState());
        // A later event replaces the pending one, which is never handled.
        machine.postEvent(E.OTHER);
        Thread.sleep(1200);
        // After 1200 ms, which is past the delay, the state is C and not B. So the posted GO was
        // dropped and not just handled later.
        assertEquals(S.C, machine.getState());

        // An event handled from another thread while one is pending drops both.
        final StateMachine<S, E> other = new StateMachine<S, E>(S.A)
                .addDelayedTransition(S.A, E.GO, S.B, 1000)
                .addTransition(S.A, E.OTHER, S.C);
        // This is handled on the test thread while the delayed GO is pending. After the delay
        // neither has taken effect.
        other.postEvent(E.GO);
        other.handleEvent(E.OTHER);
        Thread.sleep(1200);
        assertEquals(S.A, other.getState());
    }

    @Test
    public void withoutAutostartTheSessionWaitsForTheStartButton() throws Exception {
        // Autostart is turned off before the launch, so the session is DEAD until the button is
        // pressed.
        MainScreenTest.prefs().edit().putBoolean("autostart", false).apply();
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        assertEquals(SessionActivity.SessionState.DEAD, activity.getSessionState());
        assertEquals("Start analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());
        activity.findViewById(R.id.analyzerStartStopButton).performClick();
        Start.run(500);
        assertEquals(SessionActivity.SessionState.ACTIVE, activity.getSessionState());
        assertEquals("Stop analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());
    }

    @Test
    public void aSavedStoppedSessionStaysStoppedUnlessTheStateIsStale() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        // The analysis is stopped before the state is saved, so the saved session is STOPPED.
        activity.findViewById(R.id.analyzerStartStopButton).performClick();
        Start.run(300);
        final Bundle saved = new Bundle();
        // The state is saved through the activity's own controller, as the system would before
        // recreating it.
        MainScreenTest.controller(activity).saveInstanceState(saved);
        Start.close();

        // Restored at once, as after a rotation.
        saved.putLong("SessionManager.time", System.currentTimeMillis());
        // setup(saved) passes the bundle to onCreate and onRestoreInstanceState.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Start.run(500);
        assertEquals(SessionActivity.SessionState.STOPPED, restored.getSessionState());
        assertEquals("Start analysis", restored.findViewById(R.id.analyzerStartStopButton).getContentDescription());
        // An activity built directly is torn down through its controller.
        MainScreenTest.controller(restored).pause().stop().destroy();

        // A state saved more than 5 s ago is dropped: the session starts afresh.
        saved.putLong("SessionManager.time", System.currentTimeMillis() - 6000);
        // Here the saved time is 6000 ms old, which is past the 5 s limit.
        restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        Start.run(500);
        assertEquals(SessionActivity.SessionState.ACTIVE, restored.getSessionState());
        assertEquals("Stop analysis", restored.findViewById(R.id.analyzerStartStopButton).getContentDescription());
        MainScreenTest.controller(restored).pause().stop().destroy();
    }

    @Test
    public void aRestartInTheSameTurnKeepsTheNewAnalysisRunning() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        // The analyzer is read from a private field of the running activity.
        final AudioAnalyzer analyzer = ReflectionHelpers.getField(activity, "audioAnalyzer");
        analyzer.stop();
        // Stop and start run in the same main-looper turn, with no run between them.
        analyzer.start();
        // The stopped thread's finish is handled after the new thread started.
        Start.run(500);
        assertTrue(analyzer.isRunning());
        assertEquals(SessionActivity.SessionState.ACTIVE, activity.getSessionState());
    }

    @Test
    public void aStopIsIgnoredWithin100MsOfTheLastResume() throws Exception {
        // The private shouldThrottle(boolean) is reached through reflection.
        final Method throttle = MainActivityBase.class.getDeclaredMethod("shouldThrottle", boolean.class);
        throttle.setAccessible(true);
        final long before = System.nanoTime();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onResume marks the time.
        assertTrue((long) ReflectionHelpers.getField(activity, "lastClickTime") >= before);
        // This call's result is not checked; it is made right after the resume, within the 100 ms.
        throttle.invoke(activity, true);
        // Within 100 ms of the mark, shouldThrottle(false) returns false.
        assertFalse((boolean) throttle.invoke(activity, false));
        // After 110 ms, which is past the 100 ms window, the same call returns true, and again on
        // the next call.
        Thread.sleep(110);
        // Asking does not move the mark.
        assertTrue((boolean) throttle.invoke(activity, false));
        assertTrue((boolean) throttle.invoke(activity, false));
        MainScreenTest.controller(activity).pause().stop().destroy();
    }
}
