/*
 * Robolectric tests for SettingsActivity's preference screen. They cover entry summaries, a
 * maximum-frequency list built from half of each supported sample rate, the too-wide-range
 * warning, the custom decibel offset picker, locked items that open an upgrade dialog, reset to
 * defaults, and a changed maximum reaching MainActivity when it resumes. Helpers find a preference
 * through the PreferenceFragmentCompat in android.R.id.content, scroll the RecyclerView to its
 * row, and click the row to get the dialog it opens. choose chains click, items and an item click,
 * and assertions read the stored values from default SharedPreferences.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.branotix.nobapp.soundanalyzer.free.R;

/**
 * Native graphics and a paused looper, as in the other tests. Dialogs and list rows appear only
 * after Start.run lets posted work execute.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsActivityTest {

    @After
    public void close() {
        // Runs after every test so no launched activity or state carries over into the next test.
        Start.close();
    }

    /**
     * setup() runs the activity through create, start and resume. The Start.run(200) that follows
     * lets the fragment's posted work finish. A null intent opens the screen as if from scratch.
     */
    private static SettingsActivity open(Intent intent) throws InterruptedException {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Start.run(200);
        return activity;
    }

    /**
     * key is a string resource id. It is resolved to the preference key text before the lookup.
     */
    private static Preference preference(SettingsActivity activity, int key) {
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(activity.getString(key));
    }

    /** The row of the list that shows the preference, scrolled into view. */
    private static View row(SettingsActivity activity, int key) throws InterruptedException {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        final int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(preference(activity, key));
        list.scrollToPosition(position);
        Start.run(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String summary(SettingsActivity activity, int key) throws InterruptedException {
        return ((TextView) row(activity, key).findViewById(android.R.id.summary)).getText().toString();
    }

    /**
     * Returns whatever dialog Robolectric saw last. If the click opens none, this is an older
     * dialog, and the cast fails if that dialog is not an androidx AlertDialog.
     */
    private static AlertDialog click(SettingsActivity activity, int key) throws InterruptedException {
        row(activity, key).performClick();
        Start.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The labels of a list dialog's items, as its adapter shows them. */
    private static List<String> items(AlertDialog dialog) {
        final ListAdapter adapter = dialog.getListView().getAdapter();
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(adapter.getItem(i).toString());
        return labels;
    }

    /** Opens the preference's list and taps the item with the label. */
    private static void choose(SettingsActivity activity, int key, String label) throws InterruptedException {
        final AlertDialog dialog = click(activity, key);
        final int index = items(dialog).indexOf(label);
        assertTrue(label, index >= 0);
        dialog.getListView().performItemClick(null, index, index);
        Start.run(100);
    }

    /**
     * The store the preferences write to, read back to check stored values.
     */
    private static SharedPreferences prefs(SettingsActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Reads the dialog's message text view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void summariesShowChosenEntriesAndMaxFrequencyListsHalfOfEachSampleRate() throws Exception {
        final SettingsActivity activity = open(null);
        assertEquals("22,050 Hz (default)", summary(activity, R.string.pref_key_max_freq));
        assertEquals("20 Hz (default)", summary(activity, R.string.pref_key_min_freq));
        assertEquals("Ceiling (0 dB at full scale)", summary(activity, R.string.pref_key_decibel_value_base));
        assertEquals("+0 dB", summary(activity, R.string.pref_key_custom_decibel_offset));
        assertEquals("Auto", summary(activity, R.string.pref_key_orientation_mode));
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());

        // Builds the expected list from the rates AudioUtils reports for findAvailableParams(0).
        // Each label is half the rate with US grouping, so 44100 gives "22,050 Hz (default)" and
        // 16000 gives "8,000 Hz".
        final int[] rates = AudioUtils.getSupportedSampleRates(AudioUtils.findAvailableParams(0));
        final List<String> expected = new ArrayList<>();
        for (int rate : rates) expected.add(String.format(java.util.Locale.US, "%,d Hz", rate / 2)
                + (rate == 44100 ? " (default)" : ""));
        assertEquals(expected, items(click(activity, R.string.pref_key_max_freq)));
        ShadowDialog.getLatestDialog().dismiss();

        choose(activity, R.string.pref_key_max_freq, "8,000 Hz");
        choose(activity, R.string.pref_key_label_size, "Large");
        // The list stores the plain number as a string, while the summary shows the formatted
        // label.
        assertEquals("8000", prefs(activity).getString(activity.getString(R.string.pref_key_max_freq), null));
        assertEquals("8,000 Hz", summary(activity, R.string.pref_key_max_freq));
        assertEquals("Large", summary(activity, R.string.pref_key_label_size));
    }

    @Test
    public void tooWideRangeShowsWarningIconsAndProposesFittingValues() throws Exception {
        final SettingsActivity activity = open(null);
        choose(activity, R.string.pref_key_min_freq, "0.5 Hz");
        // 2 * 22050 / 0.5 is past 65536: the largest fitting maximum with 0.5 Hz is 16,000 Hz,
        // the smallest fitting minimum with 22,050 Hz is 1 Hz.
        final AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the 0.5 Hz minimum opens the warning immediately, without any further clicks.
        assertTrue(warning.isShowing());
        assertEquals("The frequency range is too wide to analyze. Try a maximum of 16,000 Hz with a minimum of 1.0 Hz.",
                message(warning));
        warning.dismiss();
        // Both ends of the range get a warning icon, and it is shown in the maximum's row.
        assertNotNull(preference(activity, R.string.pref_key_max_freq).getIcon());
        assertNotNull(preference(activity, R.string.pref_key_min_freq).getIcon());
        assertTrue(row(activity, R.string.pref_key_max_freq).findViewById(android.R.id.icon).isShown());

        final AlertDialog list = click(activity, R.string.pref_key_max_freq);
        final int fitting = items(list).indexOf("16,000 Hz");
        final int tooWide = items(list).indexOf("20,000 Hz");
        // The left compound drawable (index 0) marks a list entry: null for a value that fits with
        // the current minimum, set for one that does not.
        assertNull(((CheckedTextView) list.getListView().getAdapter().getView(fitting, null, list.getListView()))
                .getCompoundDrawables()[0]);
        assertNotNull(((CheckedTextView) list.getListView().getAdapter().getView(tooWide, null, list.getListView()))
                .getCompoundDrawables()[0]);
        list.dismiss();

        // A 1 Hz minimum fits with 22,050 Hz, so the latest dialog is not showing, meaning no new
        // warning is up. Both icons are then cleared.
        choose(activity, R.string.pref_key_min_freq, "1 Hz");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(preference(activity, R.string.pref_key_max_freq).getIcon());
        assertNull(preference(activity, R.string.pref_key_min_freq).getIcon());
    }

    @Test
    public void customDecibelBaseEnablesTheOffsetWhosePickerStoresTheValue() throws Exception {
        final SettingsActivity activity = open(null);
        // The offset row stays disabled until the decibel base is CUSTOM, and it is disabled again
        // when a different base is chosen.
        assertFalse(row(activity, R.string.pref_key_custom_decibel_offset).isEnabled());
        choose(activity, R.string.pref_key_decibel_value_base, "Custom offset");
        assertEquals("CUSTOM", prefs(activity).getString(activity.getString(R.string.pref_key_decibel_value_base), null));
        assertTrue(row(activity, R.string.pref_key_custom_decibel_offset).isEnabled());

        final AlertDialog picker = click(activity, R.string.pref_key_custom_decibel_offset);
        // Index 120 of the wheel reads -20 dB.
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(120);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(100);
        // The picker stores a float, not a string, and the summary shows it as whole decibels.
        assertEquals(-20f, prefs(activity).getFloat(activity.getString(R.string.pref_key_custom_decibel_offset), 0), 0);
        assertEquals("-20 dB", summary(activity, R.string.pref_key_custom_decibel_offset));

        choose(activity, R.string.pref_key_decibel_value_base, "Floor (0 dB at the noise floor)");
        assertFalse(row(activity, R.string.pref_key_custom_decibel_offset).isEnabled());
    }

    @Test
    public void lockedItemsShowTheLockAndOpenTheUpgradeDialogInsteadOfTheirList() throws Exception {
        final SettingsActivity activity = open(null);
        // widget_frame holds the lock. It is hidden on an unlocked item such as the maximum
        // frequency.
        assertFalse(row(activity, R.string.pref_key_max_freq).findViewById(android.R.id.widget_frame).isShown());
        for (int key : new int[]{R.string.pref_key_peak_hold_time, R.string.pref_key_audio_source,
                R.string.pref_key_waterfall_speed}) {
            assertTrue(row(activity, key).findViewById(android.R.id.widget_frame).isShown());
            final AlertDialog dialog = click(activity, key);
            assertEquals(activity.getString(R.string.message_upgrade), message(dialog));
            // A locked item opens only the upgrade message. No AnalyzerSettingFragment is added,
            // and the stored audio source remains DEFAULT.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("AnalyzerSettingFragment"));
            dialog.dismiss();
        }
        assertEquals("DEFAULT", prefs(activity).getString(activity.getString(R.string.pref_key_audio_source), null));
    }

    @Test
    public void resetToDefaultAsksClearsToastsAndRelaunches() throws Exception {
        final SettingsActivity activity = open(null);
        choose(activity, R.string.pref_key_refresh_rate, "60 fps");
        // A PopupMenu is used only to get an empty Menu that the activity can inflate its options
        // into.
        final Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_item_restore_default_settings));
        Start.run(100);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_confirm_to_initialize_settings), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(100);

        // After the reset, the refresh rate goes from the chosen 60 back to the default "30". The
        // activity finishes and restarts itself, and the new instance shows the default in its
        // summary.
        assertEquals("30", prefs(activity).getString(activity.getString(R.string.pref_key_refresh_rate), null));
        assertEquals(activity.getString(R.string.message_all_settings_initialized), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("30 fps (default)", summary(open(next), R.string.pref_key_refresh_rate));
    }

    @Test
    public void upClosesSettingsAndTheMainScreenAppliesTheChangeWhenItComesBack() throws Exception {
        // Drives MainActivity's lifecycle by hand through Instrumentation, pausing and stopping it
        // around the settings screen as happens when another activity covers it.
        final MainActivity main = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        final SettingsActivity settings = open(shadowOf(main).getNextStartedActivity());
        instrumentation.callActivityOnStop(main);
        choose(settings, R.string.pref_key_max_freq, "8,000 Hz");
        // A RoboMenuItem with android.R.id.home stands for the Up button, which must finish the
        // settings screen.
        settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        // Restart, start and resume in this order, then 500 ms of running, give MainActivity the
        // chance to reread the stored maximum. Its range text must end in 8000 Hz.
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        Start.run(500);
        final String range = ((TextView) main.findViewById(R.id.freqRangeIndicator)).getText().toString();
        assertTrue(range, range.endsWith(" - 8000 Hz"));
        // Opening the settings stored their defaults: the peak label count stays as it was.
        assertEquals(3, Start.findSpectrumView(main.findViewById(R.id.analyzerViewContainer)).getPeakInfoCount());
    }
}
