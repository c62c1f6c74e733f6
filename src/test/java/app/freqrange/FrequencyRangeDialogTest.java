/*
 * Tests the frequency range editor dialog on the main screen, each run against a launched activity
 * fed a 1 kHz sine tone. A test lets the analysis run, opens the dialog by tapping the range text,
 * types into the two limit fields, and checks the slider thumbs. After OK, Cancel or Back it
 * checks the spectrum's resulting range, the range text and the start/stop button's description.
 * With the paused looper, nothing on the main thread moves until Start.run lets time pass, so
 * every step that animates or posts work is followed by a run.
 */
package app.freqrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.RangeSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import jp.branotix.nobapp.soundanalyzer.MainActivity;
import jp.branotix.nobapp.soundanalyzer.SpectrumView;
import jp.branotix.nobapp.soundanalyzer.Start;
import jp.branotix.nobapp.soundanalyzer.ToneSource;
import jp.branotix.nobapp.soundanalyzer.free.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FrequencyRangeDialogTest {

    /**
     * Runs after every test, a failing one too, so whatever Start launched is closed before the
     * next test starts.
     */
    @After
    public void close() {
        Start.close();
    }

    /**
     * The tap shows a DialogFragment tagged freqRangeEditor; 300 ms of run time lets the fragment
     * transaction and the dialog's show complete before the dialog is looked up and cast.
     */
    private static AlertDialog open(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.freqRangeIndicator).performClick();
        Start.run(300);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("freqRangeEditor")).getDialog();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void tapOnRangeTextOpensTheEditorAndOkAnimatesTheSpectrumToTheTypedRange() throws Exception {
        // One second of run time lets the tone reach the analyzer before the dialog is opened.
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(1000);
        final SpectrumView spectrum = Start.findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));

        final AlertDialog dialog = open(activity);
        final RangeSlider slider = dialog.findViewById(R.id.rangeSlider);
        final EditText left = dialog.findViewById(R.id.labelLeft);
        final EditText right = dialog.findViewById(R.id.labelRight);
        // At the full range the thumbs sit at 0 and 1, and the fields show both limits rounded to
        // whole hertz.
        assertEquals("[0.0, 1.0]", slider.getValues().toString());
        assertEquals("11", text(left));
        assertEquals("22050", text(right));
        // While the dialog is open the button offers to start, so opening the editor pauses a
        // running analysis; after OK it offers to stop again.
        assertEquals("Start analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());

        // Typing moves the thumb to the logarithmic position of the value; the left field keeps
        // the text of the lower limit (10.77 Hz shown as "11"), which OK gives back as the limit.
        right.setText("5000");
        // On the log scale a thumb sits at log10(f / min) / log10(max / min); with min about 10.77
        // and max 22050 that is 2.667 / 3.311, about 0.805, for 5000 Hz.
        final float decades = (float) Math.log10(spectrum.getMaxFrequency() / spectrum.getMinFrequency());
        assertEquals((float) Math.log10(5000 / spectrum.getMinFrequency()) / decades, slider.getValues().get(1), 1e-4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1200 ms lets the spectrum's animation to the new range finish before the range is read.
        Start.run(1200);

        // The untouched left text "11" gives back the exact lower limit, not 11 Hz, hence the
        // tight tolerance.
        assertEquals(spectrum.getMinFrequency(), spectrum.getFreqLeft(), 0.01);
        assertEquals(5000, spectrum.getFreqRight(), 0.5);
        assertEquals("11 - 5000 Hz", text(activity.findViewById(R.id.freqRangeIndicator)));
        // Closing with OK resumes the analysis that opening paused.
        assertEquals("Stop analysis", activity.findViewById(R.id.analyzerStartStopButton).getContentDescription());
    }

    @Test
    public void cancelAndBackKeepTheRangeAndResumeOnlyAnActiveSession() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(1000);
        final TextView rangeText = activity.findViewById(R.id.freqRangeIndicator);
        final View startStop = activity.findViewById(R.id.analyzerStartStopButton);

        // Cancel drops the typed 100: the range text stays at the full range and the paused
        // analysis runs again.
        AlertDialog dialog = open(activity);
        ((EditText) dialog.findViewById(R.id.labelLeft)).setText("100");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.run(300);
        assertFalse(dialog.isShowing());
        assertEquals("11 - 22050 Hz", text(rangeText));
        assertEquals("Stop analysis", startStop.getContentDescription());

        // Stopping the analysis first shows that dismissing with Back does not start a session
        // that was already stopped.
        startStop.performClick();
        Start.run(300);
        dialog = open(activity);
        ((EditText) dialog.findViewById(R.id.labelLeft)).setText("100");
        // Both the down and the up event are sent, since a dialog acts on Back when the key is
        // released after a tracked press.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Start.run(300);
        assertFalse(dialog.isShowing());
        assertEquals("11 - 22050 Hz", text(rangeText));
        assertEquals("Start analysis", startStop.getContentDescription());
    }

    @Test
    public void onLinearScaleOutOfRangeValuesAreNotTakenAndTheLimitsAreKeptExactly() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(1000);
        final SpectrumView spectrum = Start.findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));
        // The scale switch puts the axis on a linear scale, where a thumb sits at (f - min) / (max
        // - min).
        activity.findViewById(R.id.scaleSwitch).performClick();
        Start.run(300);

        final AlertDialog dialog = open(activity);
        final RangeSlider slider = dialog.findViewById(R.id.rangeSlider);
        final EditText left = dialog.findViewById(R.id.labelLeft);
        final EditText right = dialog.findViewById(R.id.labelRight);
        assertEquals("[0.0, 1.0]", slider.getValues().toString());
        assertEquals("11", text(left));
        assertEquals("22050", text(right));

        left.setText("11035");
        // With min about 10.77 and max 22050, (11035 - 10.77) / 22039.23 is about 0.5002, just
        // past the middle.
        final float middle = (11035 - spectrum.getMinFrequency()) / (spectrum.getMaxFrequency() - spectrum.getMinFrequency());
        assertEquals(middle, slider.getValues().get(0), 1e-4);
        right.setText("20000");
        right.setText("30000");   // above the limit: the thumb goes to the end, not past it
        assertEquals(1, slider.getValues().get(1), 0);
        right.setText("5000");    // below the left value: not taken
        // The rejected 5000 leaves both thumbs where they were.
        assertEquals(middle, slider.getValues().get(0), 1e-4);
        assertEquals(1, slider.getValues().get(1), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(1200);

        // The right thumb was pinned at the end, so the upper limit comes back exactly as the
        // maximum, with zero tolerance.
        assertEquals(11035, spectrum.getFreqLeft(), 0.5);
        assertEquals(spectrum.getMaxFrequency(), spectrum.getFreqRight(), 0);
        assertEquals("11035 - 22050 Hz", text(activity.findViewById(R.id.freqRangeIndicator)));

        // Opened again, it shows the new range.
        final AlertDialog again = open(activity);
        assertEquals("11035", text(again.findViewById(R.id.labelLeft)));
        assertEquals("22050", text(again.findViewById(R.id.labelRight)));
        // The reopened slider repeats the thumb position of the stored left limit.
        assertEquals(middle, ((RangeSlider) again.findViewById(R.id.rangeSlider)).getValues().get(0), 1e-4);
    }
}
