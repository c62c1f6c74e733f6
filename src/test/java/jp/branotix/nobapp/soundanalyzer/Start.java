/*
 * Launches MainActivity under Robolectric with its microphone fed by a ToneSource, grants the
 * permission it asks for, advances the paused main looper in step with real time, and then saves a
 * screenshot and prints the indicators and the strongest spectrum frequency. The static helpers
 * are also used by StartTest. The order is launch, then run, then read views, then close. The
 * field launched is the only state shared between calls: launch sets it and close ends and clears
 * it.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import jp.branotix.nobapp.soundanalyzer.free.R;

/**
 * The start: runs the app in its host, Robolectric, as Android would. It launches MainActivity,
 * answers the microphone request as a user who allows it, feeds the microphone a tone (or a WAV
 * file), lets the app run with its main looper idled, then writes target/screen.png and prints
 * what the screen shows. Usage: mvn test-compile exec:exec@start [-Dtone=HZ|-Dtone=FILE.wav]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {

    /**
     * Runs the Start test through JUnitCore outside a test runner. The first argument becomes the
     * tone property, so it must be set before the run. Each failure's trace goes to stderr, and
     * the process exits 0 only when every test passed.
     */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("tone", args[0]);
        final Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper for about the given wall-clock time, as the device's UI thread would. */
    public static void run(long millis) throws InterruptedException {
        // Each pass sleeps 20 ms of wall time and then advances the paused main looper by 20 ms,
        // so posted tasks keep pace with the real-time samples ToneSource delivers. For example,
        // run(200) makes about ten passes, and a millis of zero or less makes none.
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Holds the controller from the latest launch. A second launch overwrites it, so only that
     * activity is ended by close.
     */
    private static ActivityController<MainActivity> launched;

    /** Ends the last launched MainActivity as Android does (pause, stop, destroy), which releases the analyzer. */
    public static void close() {
        // The null check lets close be called when nothing was launched, or called twice, without
        // effect.
        if (launched != null) launched.pause().stop().destroy();
        launched = null;
    }

    /** Launches MainActivity with the microphone fed by source, and allows the microphone. */
    public static MainActivity launch(ShadowAudioRecord.AudioRecordSourceProvider source) throws InterruptedException {
        // The provider must be set before the activity is built so that the recorder the app
        // creates reads from it.
        ShadowAudioRecord.setSourceProvider(source);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        launched = controller;
        // Lets tasks posted during start-up run before the permission request is looked for.
        run(200);
        // This is null when no permission was requested, and then nothing is answered.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Grants in the shadow application first, so permission checks made inside the
            // callback succeed. It then delivers one PERMISSION_GRANTED per requested permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            final int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return activity;
    }

    /**
     * Searches depth-first, checking the root itself first, and returns the first SpectrumView in
     * child order, or null if the tree has none.
     */
    public static SpectrumView findSpectrumView(View view) {
        if (view instanceof SpectrumView) return (SpectrumView) view;
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final SpectrumView found = findSpectrumView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The frequency in Hz of the strongest bin of the spectrum the view shows, or NaN. */
    static float strongestFrequency(SpectrumView view) throws ReflectiveOperationException {
        // Reads the private field spectrumBuffer and its values array by reflection, so renaming
        // either field makes this throw NoSuchFieldException.
        final Field bufferField = SpectrumView.class.getDeclaredField("spectrumBuffer");
        bufferField.setAccessible(true);
        final Object buffer = bufferField.get(view);
        if (buffer == null) return Float.NaN;
        final Field valuesField = buffer.getClass().getDeclaredField("values");
        valuesField.setAccessible(true);
        final float[] values = (float[]) valuesField.get(buffer);
        // The search starts at bin 1, so bin 0 is never chosen. On a tie the lower bin is kept.
        int best = 1;
        for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
        // Converts the bin to Hz with the view's own private binToFreq, so the result uses the
        // same scale the view draws with.
        final Method binToFreq = SpectrumView.class.getDeclaredMethod("binToFreq", int.class);
        binToFreq.setAccessible(true);
        return (float) binToFreq.invoke(view, best);
    }

    public static File screenshot(View root, String name) throws Exception {
        // The bitmap takes the view's current laid-out size, so the view must have been laid out
        // with a nonzero width and height.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file of that name is
        // overwritten.
        final File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        // The default is a 1000 Hz tone. A value ending in .wav is read as a file path, and any
        // other value is parsed as Hz, which throws NumberFormatException if it is not a number.
        // The sine amplitude is 0.5.
        final String tone = System.getProperty("tone", "1000");
        final ShadowAudioRecord.AudioRecordSourceProvider source = tone.endsWith(".wav")
                ? ToneSource.wav(new File(tone)) : ToneSource.sine(Double.parseDouble(tone), 0.5);
        final MainActivity activity = launch(source);
        // The seconds property gives the run time and defaults to 4, that is 4000 ms.
        run(Long.getLong("seconds", 4) * 1000);

        final View root = activity.getWindow().getDecorView();
        final File png = screenshot(root, "screen.png");
        System.out.println("Screen:         " + png.getAbsolutePath());
        System.out.println("Frequency range: " + ((TextView) activity.findViewById(R.id.freqRangeIndicator)).getText());
        System.out.println("Frame rate:      " + ((TextView) activity.findViewById(R.id.fpsIndicator)).getText());
        final SpectrumView spectrum = findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));
        // Prints none when the container holds no SpectrumView, and NaN Hz when the view has no
        // buffer yet.
        System.out.println("Strongest bin:   " + (spectrum == null ? "none" : strongestFrequency(spectrum) + " Hz"));
        activity.finish();
    }
}
