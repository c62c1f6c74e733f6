/*
 * Checks end to end that the app analyzes without being started by hand. It feeds a 1 kHz sine at
 * half amplitude, runs for 1.5 s, and then asserts the strongest frequency, the frame-rate text
 * and the frequency-range label.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import jp.branotix.nobapp.soundanalyzer.free.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    @Test
    public void analysisStartsByItselfAndThe1kHzToneLeadsTheSpectrum() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(1500);

        final SpectrumView spectrum = Start.findSpectrumView(activity.findViewById(R.id.analyzerViewContainer));
        assertNotNull(spectrum);
        // One bin is 44100 / 4096 Hz wide.
        assertEquals(1000, Start.strongestFrequency(spectrum), 44100f / 4096);
        final String fps = ((TextView) activity.findViewById(R.id.fpsIndicator)).getText().toString();
        assertTrue(fps, fps.endsWith("fps"));
        // The label fits a 44100 Hz rate: 22050 is half of it, and 11 is 44100 / 4096 ≈ 10.77,
        // rounded.
        assertEquals("11 - 22050 Hz", ((TextView) activity.findViewById(R.id.freqRangeIndicator)).getText().toString());
        // Ends the activity so the recorder is released before any later launch.
        Start.close();
    }
}
