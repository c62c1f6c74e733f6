/*
 * Shows and edits the app's analyzer settings. The activity hosts a preference fragment, offers a
 * reset-to-defaults menu item, and can open one preference at once from a resource id passed in
 * the launch intent. The fragment loads its preferences from XML in onCreate. In onViewCreated it
 * fills the maximum-frequency list from the device's supported sample rates, wires summaries and
 * change listeners, and attaches item state providers that flag frequency pairs whose ratio is too
 * wide. While resumed it watches shared preference changes, warns with a suggested pair when max
 * and min frequency drift too far apart, and refreshes the icons of advanced list preferences.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import jp.branotix.nobapp.soundanalyzer.free.R;

/**
 * Hosts SettingsFragment in the content area and owns the reset dialog; its static helpers start
 * activities and show dialogs for both the activity and the fragment.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * String resource ids of preference keys that keyToResId can map back from a key string; a
     * changed key not listed here maps to 0 and is treated like any unrelated key.
     */
    private static final int[] allPrefKeys = {
            R.string.pref_key_autostart,
            R.string.pref_key_pitch_of_A4,
            R.string.pref_key_custom_decibel_offset,
            R.string.pref_key_decibel_value_base,
            R.string.pref_key_keep_active,
            R.string.pref_key_label_size,
            R.string.pref_key_max_freq,
            R.string.pref_key_min_freq,
            R.string.pref_key_orientation_mode,
            R.string.pref_key_refresh_rate,
            R.string.pref_key_save_state,
            R.string.pref_key_smoothness,
            R.string.pref_key_state_freq_left,
            R.string.pref_key_state_freq_right,
            R.string.pref_key_state_zoom_bottom,
            R.string.pref_key_state_zoom_top,
            R.string.pref_key_freq_scale,
            R.string.pref_key_state_view_count,
            R.string.pref_key_max_peak_number,
            R.string.pref_key_peak_hold_enabled,
            R.string.pref_key_peak_hold_time,
            R.string.pref_key_audio_source,
            R.string.pref_key_waterfall_speed,
    };

    /**
     * Keys that onViewCreated marks with a lock icon and redirects to the upgrade dialog; each
     * must resolve to a preference implementing VisibilityListener or onViewCreated throws
     * AssertionError.
     */
    private static final int[] lockablePrefKeys = {
            R.string.pref_key_peak_hold_time,
            R.string.pref_key_audio_source,
            R.string.pref_key_waterfall_speed,
    };

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Ratio of twice the maximum frequency to the minimum, rounded; callers compare it with 1
         * << 16 (65536). Max 22050 and min 10 give 44100 / 10 = 4410, within the limit, while min
         * 0.5 gives 88200, over it. A zero minimum divides to infinity, which Math.round turns
         * into Integer.MAX_VALUE, so it counts as too wide.
         */
        private int computeRangeBits(float maxFreq, float minFreq) {
            return Math.round(maxFreq * 2 / minFreq);
        }

        /**
         * Scoring function for findBestEntryIndex; the highest score wins.
         */
        private interface FloatTransform {
            float transform(float value);
        }

        /**
         * Parses every entry value as a float, scores it with the transform and returns the index
         * of the highest score, keeping the earliest index on ties. An empty list returns 0, and
         * when every entry scores 0 the first entry is returned as well.
         */
        private int findBestEntryIndex(ListPreference preference,
                                       FloatTransform transform) {
            CharSequence[] entryValues = preference.getEntryValues();
            int maxIdx = 0;
            float maxValue = Float.NEGATIVE_INFINITY;
            for (int i = 0, n = entryValues.length; i < n; ++i) {
                float f = transform.transform(
                        Float.parseFloat(entryValues[i].toString()));
                if (maxValue < f) {
                    maxValue = f;
                    maxIdx = i;
                }
            }
            return maxIdx;
        }

        /**
         * List dialog whose rows are rendered by AdvancedListPreference.ItemAdapter, so each entry
         * can show the provider's icon and checked and enabled state.
         */
        public static final class AnalyzerSettingDialogFragment
                extends ListPreferenceDialogFragmentCompat {
            /**
             * The base class finds the preference by the key argument through the target fragment;
             * the cast holds because onDisplayPreferenceDialog creates this dialog only for
             * AdvancedListPreference.
             */
            private AdvancedListPreference getAdvancedPreference() {
                return (AdvancedListPreference) getPreference();
            }

            public static AnalyzerSettingDialogFragment
            newInstance(String key) {
                final AnalyzerSettingDialogFragment fragment =
                        new AnalyzerSettingDialogFragment();
                // The base preference dialog reads its preference key from the "key" argument, so
                // this name has to match it.
                final Bundle b = new Bundle(1);
                b.putString("key", key);
                fragment.setArguments(b);
                return fragment;
            }

            @Override
            protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                final AdvancedListPreference preference =
                        getAdvancedPreference();
                final CharSequence[] entries = preference.getEntries();
                final AdvancedListPreference.ItemStateProvider provider =
                        preference.getItemStateProvider();
                // The custom adapter is installed before super runs; passing this fragment as the
                // click listener lets the dialog fragment itself handle a tapped row.
                builder.setAdapter(new AdvancedListPreference.ItemAdapter(
                        requireContext(), entries, provider), this);
                super.onPrepareDialogBuilder(builder);
            }
        }

        /**
         * Routes AdvancedListPreference to the custom dialog and every other preference to the
         * default handling.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            final FragmentManager fm = getParentFragmentManager();
            // A dialog already showing under this tag means a second tap arrived before it closed;
            // returning avoids stacking two dialogs.
            if (fm.findFragmentByTag("AnalyzerSettingFragment") != null) {
                return;
            }
            if (preference instanceof AdvancedListPreference) {
                final AnalyzerSettingDialogFragment dialogFragment =
                        AnalyzerSettingDialogFragment.newInstance(
                                preference.getKey());
                // Setting this fragment as target is how the dialog looks up this fragment's
                // preference by key.
                dialogFragment.setTargetFragment(this, 0 /* REQUEST_CODE */);
                dialogFragment.show(fm, "AnalyzerSettingFragment");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Fills a ListPreference with frequencies derived from the device's supported sample
         * rates, retrying while no usable audio parameter set is found.
         */
        private static class FrequencyEntryLoader {
            /**
             * Bound to the looper of the thread that creates the loader, so retries run on that
             * thread; onViewCreated creates it on the UI thread.
             */
            private final Handler handler = new Handler(Looper.myLooper());

            interface LoadCallback {
                void onResult(boolean success);
            }

            void load(
                    final Context context,
                    final ListPreference preference,
                    final LoadCallback callback) {
                // Starts with 5 retries: up to 6 attempts, 100 ms apart, before the callback
                // reports failure.
                loadWithRetry(context, preference, callback, 5);
            }

            void loadWithRetry(
                    final Context context,
                    final ListPreference preference,
                    final LoadCallback callback,
                    final int retriesLeft) {

                final AudioUtils.ParamSet paramSet =
                        AudioUtils.findAvailableParams(0);
                // A null parameter set schedules another attempt 100 ms later with one retry
                // fewer; once retriesLeft reaches 0 the callback gets false and the entries are
                // left as they were.
                if (null == paramSet) {
                    if (retriesLeft <= 0) {
                        callback.onResult(false);
                        return;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadWithRetry(context, preference, callback, retriesLeft - 1);
                        }
                    }, 100);
                    return;
                }
                final int[] sampleRates = AudioUtils.getSupportedSampleRates(paramSet);
                final String[] entries = new String[sampleRates.length];
                final String[] entryValues = new String[entries.length];
                for (int i = 0; i < sampleRates.length; ++i) {
                    // Half the sample rate is the highest frequency that rate can represent, so a
                    // 44100 Hz rate yields a 22050 Hz entry.
                    final int hertz = sampleRates[i] / 2;
                    // The test is on the sample rate, not the halved value: 44100 gives "22,050
                    // Hz" with a grouping separator, while a rate of 800 would give "400 Hz".
                    if (sampleRates[i] >= 1000) {
                        entries[i] = String.format(Locale.US, "%,3d Hz", hertz);
                    } else {
                        entries[i] = String.format(Locale.US, "%d Hz", hertz);
                    }
                    entryValues[i] = String.valueOf(hertz);
                }
                // Labels the 22050 Hz entry, when the device offers it, as the default; the values
                // stay plain digits so they parse back as floats elsewhere.
                for (int i = 0, n = entryValues.length; i < n; ++i) {
                    if (entryValues[i].equals("22050")) {
                        entries[i] += " " +
                                context.getString(R.string.label_default);
                    }
                }
                // Entries and values are replaced together so labels and values stay
                // index-aligned.
                preference.setEntries(entries);
                preference.setEntryValues(entryValues);
                // A preference with no stored value gets 22050, the entry labelled as default
                // above.
                if (null == preference.getValue()) {
                    preference.setValue("22050");
                }
                callback.onResult(true);
            }
        }

        /**
         * Offers, in a yes/no dialog, to switch on the boolean preference named by key when it is
         * off; defValueKey's string parsed as a boolean covers the unset case. Nothing is shown
         * when it is already on or the fragment has no context.
         */
        private void confirmEnablePreference(
                int key, int messageKey, int defValueKey) {
            final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            final String prefKey = getString(key);
            final boolean defValue = Boolean.parseBoolean(
                    getString(defValueKey));
            if (!prefs.getBoolean(getString(key), defValue)) {
                final Context context = getContext();
                if (context == null) {
                    return;
                }
                final String message = getString(
                        R.string.message_format_confirm_to_enable,
                        getString(messageKey));
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, (dialog_, which) -> {
                            enableSettingOnConfirm(prefs, prefKey, dialog_, which);
                        }).setNegativeButton(android.R.string.no, null)
                        .create();
                dialogHolder.showDialog(dialog);
            }
        }

        /**
         * Confirm-button action: stores true under the key with apply, which updates memory at
         * once and writes to disk in the background.
         */
        private static void enableSettingOnConfirm(
                SharedPreferences prefs,
                String key,
                DialogInterface dialog_,
                int which) {

            prefs.edit().putBoolean(key, true).apply();
        }

        /**
         * Change listener for peak hold time: picking any hold time offers to turn peak hold on if
         * it is off. It always returns true, so the new time is saved whether or not the user
         * agrees.
         */
        private boolean onPeakHoldChanged(Preference preference, Object newValue) {
            confirmEnablePreference(R.string.pref_key_peak_hold_enabled,
                    R.string.pref_title_peak_hold_enabled,
                    R.string.pref_default_peak_hold_enabled);
            return true;
        }

        /**
         * Runs listener1 first; because && short-circuits, listener2 runs only when listener1
         * accepts, and the change is saved only if both return true.
         */
        private static boolean chainChangeListeners(
                Preference.OnPreferenceChangeListener listener1,
                Preference.OnPreferenceChangeListener listener2,
                Preference preference,
                Object newValue) {

            return listener1.onPreferenceChange(preference, newValue) &&
                    listener2.onPreferenceChange(preference, newValue);
        }

        /**
         * Runs after onCreate has inflated the preference XML, so the findPreference lookups
         * resolve. Providers are attached before binding, and each value-driven listener is called
         * once by hand with the stored value so the screen starts in sync.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);


            // Loads max-frequency entries, possibly over several retries; on failure only a short
            // toast is shown, and only while the fragment still has an activity.
            new FrequencyEntryLoader().load(getActivity(),
                    (ListPreference) getPreferenceByResId(R.string.pref_key_max_freq),
                    new FrequencyEntryLoader.LoadCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity,
                                    R.string.alert_message_no_valid_audio_source,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            final AdvancedListPreference maxFreq =
                    (AdvancedListPreference) getPreferenceByResId(
                            R.string.pref_key_max_freq);
            final AdvancedListPreference minFreq =
                    (AdvancedListPreference) getPreferenceByResId(
                            R.string.pref_key_min_freq);
            // One tinted alert icon shared by both providers to flag choices whose range would
            // exceed 1 << 16; if the drawable is null the providers return null in either case.
            final Drawable warningIcon = AppCompatResources.getDrawable(
                    requireContext(), android.R.drawable.ic_dialog_alert);
            if (null != warningIcon) {
                warningIcon.setColorFilter(new PorterDuffColorFilter(
                        0xFFFFBB00, PorterDuff.Mode.SRC_IN));
            }
            // Each row of the max-frequency list is judged against the stored minimum: with min 10
            // a 22050 entry gives 4410 and no icon, while with min 0.5 it gives 88200 and the
            // warning.
            maxFreq.setItemStateProvider(new AdvancedListPreference.ItemStateProvider() {
                @Override
                public Drawable getIcon(int index) {
                    final float minimum = Float.parseFloat(minFreq.getValue());
                    final float maximum = Float.parseFloat(
                            maxFreq.getEntryValues()[index].toString());
                    if (computeRangeBits(maximum, minimum) > (1 << 16)) {
                        return warningIcon;
                    }
                    return null;
                }

                @Override
                public boolean isChecked(int index) {
                    return maxFreq.getValue().equals(maxFreq.getEntryValues()[index].toString());
                }

                @Override
                public boolean isEnabled(int index) {
                    return true;
                }
            });
            // Mirror of the provider above: each minimum candidate is judged against the stored
            // maximum, so max 22050 with a 0.5 entry gives 88200 and the warning icon.
            minFreq.setItemStateProvider(new AdvancedListPreference.ItemStateProvider() {
                @Override
                public Drawable getIcon(int index) {
                    final float maximum = Float.parseFloat(maxFreq.getValue());
                    final float minimum = Float.parseFloat(
                            minFreq.getEntryValues()[index].toString());
                    if (computeRangeBits(maximum, minimum) > (1 << 16)) {
                        return warningIcon;
                    }
                    return null;
                }

                @Override
                public boolean isChecked(int index) {
                    return minFreq.getValue().equals(minFreq.getEntryValues()[index].toString());
                }

                @Override
                public boolean isEnabled(int index) {
                    return true;
                }
            });

            // Each bind shows the stored string as the initial summary and installs a summary
            // listener; peak hold time also chains onPeakHoldChanged ahead of it.
            bindPreference(R.string.pref_key_max_freq);
            bindPreference(R.string.pref_key_min_freq);
            bindPreference(R.string.pref_key_refresh_rate);
            bindPreference(R.string.pref_key_orientation_mode);
            bindPreference(R.string.pref_key_audio_source);
            bindPreferenceWithListener(R.string.pref_key_peak_hold_time, this::onPeakHoldChanged);
            bindPreference(R.string.pref_key_max_peak_number);
            bindPreference(R.string.pref_key_smoothness);
            bindPreference(R.string.pref_key_waterfall_speed);
            bindPreference(R.string.pref_key_label_size);
            bindPreference(R.string.pref_key_decibel_value_base);

            final Preference baseBinding = getPreferenceByResId(
                    R.string.pref_key_decibel_value_base);
            final Preference customOffset = getPreferenceByResId(
                    R.string.pref_key_custom_decibel_offset);
            // Replaces the summary listener bindPreference installed for this key; calling super
            // keeps the summary update without a prefix, and the custom offset row is enabled only
            // when the chosen base is CUSTOM.
            baseBinding.setOnPreferenceChangeListener(new ListSummaryProvider(null) {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    super.onPreferenceChange(preference, newValue);
                    final boolean enabled = newValue.toString().equals(
                            SpectrumView.DecibelBase.CUSTOM.name());
                    customOffset.setEnabled(enabled);
                    return true;
                }
            });
            // Called once by hand with the stored value so the offset row's enabled state is right
            // before any change.
            baseBinding.getOnPreferenceChangeListener().onPreferenceChange(
                    baseBinding,
                    baseBinding.getSharedPreferences().getString(baseBinding.getKey(), ""));
            // Formats the float offset with an explicit sign and no decimals: -3.0 shows "-3 dB",
            // 5.0 shows "+5 dB".
            customOffset.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(String.format(
                            Locale.US, "%+.0f dB", (float) newValue));
                    return true;
                }
            });
            // Sets the summary for the stored offset, which defaults to 0 and shows as "+0 dB".
            customOffset.getOnPreferenceChangeListener().onPreferenceChange(
                    customOffset,
                    customOffset.getSharedPreferences().getFloat(customOffset.getKey(), 0));
            // Returning true consumes the click, so the row opens the number picker instead of any
            // built-in editor.
            customOffset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showDecibelOffsetPicker(
                            preference,
                            getString(R.string.pref_title_custom_decibel_offset));
                    return true;
                }
            });

            for (final int lockable : lockablePrefKeys) {
                final Preference preference = getPreferenceByResId(lockable);
                if (!(preference instanceof VisibilityListener)) {
                    throw new AssertionError("Not lockable: " + getString(lockable));
                }
                // Each lockable row gets a lock widget and a click listener returning true; a
                // consumed click keeps the preference from opening its own editor, so the upgrade
                // dialog appears instead.
                preference.setWidgetLayoutResource(R.layout.preference_lock_icon);
                ((VisibilityListener)preference).onVisibilityChanged(true);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showPreferenceUpgradeDialog(preference);
                        return true;
                    }
                });
            }

            final AdvancedListPreference audioSource =
                    (AdvancedListPreference) getPreferenceByResId(
                            R.string.pref_key_audio_source);
            // Extends the default state provider: UNPROCESSED is disabled below Android N (API 24)
            // and VOICE_PERFORMANCE below Q (API 29); other values defer to the base provider.
            audioSource.setItemStateProvider(new AdvancedListPreference.PreferenceStateProvider(audioSource) {
                @Override
                public boolean isEnabled(int index) {
                    final String checkedValue =
                            audioSource.getEntryValues()[index].toString();
                    if (checkedValue.equals("UNPROCESSED")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            return false;
                        }
                    } else if (checkedValue.equals("VOICE_PERFORMANCE")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            return false;
                        }
                    }
                    return super.isEnabled(index);
                }
            });
        }

        /**
         * Listens only while resumed; onPause unregisters, so changes made while paused trigger no
         * callback here.
         */
        @Override
        public void onResume() {
            super.onResume();
            PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Left empty because onCreate loads the XML with addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {}

        private static void showPreferenceUpgradeDialog(Preference preference) {
            SettingsActivity.showUpgradeDialog(preference.getContext(),
                    preference.getTitle(),
                    preference.getIcon());
        }

        /**
         * Shows this fragment's alert dialogs; both the confirm-to-enable prompt and the
         * wide-range warning go through it.
         */
        private final DialogTracker dialogHolder = new DialogTracker();

        /**
         * Linear search turning a changed key string back into its resource id; keys not in
         * allPrefKeys return 0, which matches no branch in onSharedPreferenceChanged.
         */
        private int keyToResId(String key) {
            for (int prefKey : allPrefKeys) {
                if (getString(prefKey).equals(key)) {
                    return prefKey;
                }
            }
            return 0;
        }

        private Preference getPreferenceByResId(int resId) {
            return findPreference(getString(resId));
        }

        /**
         * Summary listener for list preferences: shows the entry label matching the new value,
         * optionally beneath a fixed first line.
         */
        private static class ListSummaryProvider implements Preference.OnPreferenceChangeListener {
            private final String prefix;

            /**
             * A null or empty prefix means no first line.
             */
            ListSummaryProvider(CharSequence prefix) {
                if (prefix == null || prefix.length() == 0) {
                    this.prefix = null;
                } else {
                    this.prefix = prefix.toString();
                }
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String stringValue = newValue.toString();
                final ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not in the list; without a prefix the
                // summary is then cleared.
                final int index = listPreference.findIndexOfValue(stringValue);
                if (null == prefix) {
                    preference.setSummary(index >= 0 ?
                            listPreference.getEntries()[index] : null);
                } else {
                    // With prefix "Max" and a value whose entry is "22,050 Hz", the summary
                    // becomes "Max", a line break, then "22,050 Hz".
                    preference.setSummary(
                            prefix + "\n" + (index >= 0 ?
                                    listPreference.getEntries()[index] : null));
                }
                return true;
            }
        }

        /**
         * Runs for every change of the default preferences while resumed. Only max or min
         * frequency changes can raise the range warning, but the icon refresh at the end runs for
         * every key.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            final int resId = keyToResId(key);
            if (resId == R.string.pref_key_max_freq ||
                    resId == R.string.pref_key_min_freq) {

                // Stored values are strings; the fallbacks 22050 and 10 apply when a key is unset.
                float maxFreq = Float.parseFloat(prefs.getString(
                        getString(R.string.pref_key_max_freq),
                        String.valueOf(22050.0F)));
                final float minFreq = Float.parseFloat(prefs.getString(
                        getString(R.string.pref_key_min_freq),
                        String.valueOf(10.0F)));
                // Over the limit: look for the highest maximum that fits the current minimum and
                // the lowest minimum that fits the current maximum, and suggest both.
                if (computeRangeBits(maxFreq, minFreq) > (1 << 16)) {
                    // ダイアログの表示
                    // 範囲内に収まる最大値と最小値の候補を探す。
                    final ListPreference maxPref = (ListPreference)getPreferenceByResId(R.string.pref_key_max_freq);
                    final ListPreference minPref = (ListPreference)getPreferenceByResId(R.string.pref_key_min_freq);
                    // Entries that would still be too wide score 0 and the rest score their own
                    // value, so the largest fitting maximum wins.
                    int maxIdx = findBestEntryIndex(maxPref,
                            new FloatTransform() {
                                @Override
                                public float transform(float maxValue) {
                                    return computeRangeBits(
                                            maxValue, minFreq) > (1 << 16)
                                            ? 0 : maxValue;
                                }
                            });
                    // Scoring 1 / value makes the smallest fitting minimum win, while too-wide
                    // entries score 0. With max 22050 and min 0.5, a candidate of 1 gives 44100,
                    // fits, and beats any larger fitting candidate.
                    int minIdx = findBestEntryIndex(minPref,
                            new FloatTransform() {
                                @Override
                                public float transform(float minValue) {
                                    return computeRangeBits(
                                            maxFreq, minValue) > (1 << 16)
                                            ? 0 : 1.f / minValue;
                                }
                            });
                    if (maxIdx >= 0 && minIdx >= 0) {
                        final float suggestedMaxFreq = Float.parseFloat(
                                maxPref.getEntryValues()[maxIdx].toString());
                        final float suggestedMinFreq = Float.parseFloat(
                                minPref.getEntryValues()[minIdx].toString());
                        // The suggested minimum shows one decimal below 5 Hz and none from 5 Hz
                        // up: 0.5 shows "0.5 Hz", 20 shows "20 Hz".
                        final String message = String.format(
                                Locale.US,
                                getString(R.string.alert_format_wide_range_of_freq),
                                String.format(Locale.US, "%,3d Hz", (int)suggestedMaxFreq),
                                String.format(suggestedMinFreq >= 5 ?
                                        "%.0f Hz" : "%.1f Hz", suggestedMinFreq));
                        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        dialogHolder.showDialog(dialog);
                    }
                }
            }
            // Refreshes warning icons after any change, since each row's icon depends on the other
            // frequency's stored value.
            refreshAdvancedListPreferences(getPreferenceScreen());

        }

        /**
         * Depth-first walk: nested groups are recursed into, and each AdvancedListPreference found
         * refreshes its icon.
         */
        private void refreshAdvancedListPreferences(PreferenceGroup group) {
            for (int i = 0, len = group.getPreferenceCount(); i < len; ++i) {
                final Preference preference = group.getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    refreshAdvancedListPreferences(((PreferenceGroup) preference));
                    continue;
                }
                if (preference instanceof AdvancedListPreference) {
                    ((AdvancedListPreference) preference).refreshIcon();
                }
            }
        }

        /**
         * Loading the XML here, before the view exists, lets onViewCreated look preferences up.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_fragment);
        }

        /**
         * Shared by every non-list preference bound through bindPreferenceWithListener: the
         * summary is the value's string form.
         */
        private static final Preference.OnPreferenceChangeListener summaryUpdater =
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        preference.setSummary(value.toString());
                        return true;
                    }
                };

        private void bindPreference(int key) {
            bindPreferenceWithListener(key, null);
        }

        /**
         * Picks a list-aware summary listener that keeps the XML summary as its first line, or the
         * plain updater otherwise. It shows the stored string at once, empty when unset, then
         * installs the listener, chained after the given one when present.
         */
        private void bindPreferenceWithListener(int key, Preference.OnPreferenceChangeListener listener) {
            final Preference preference = getPreferenceByResId(key);
            final Preference.OnPreferenceChangeListener summaryListener;
            if (preference instanceof ListPreference) {
                summaryListener = new ListSummaryProvider(
                        preference.getSummary());
            } else {
                summaryListener = summaryUpdater;
            }

            final SharedPreferences preferences =
                    preference.getSharedPreferences();

            summaryListener.onPreferenceChange(
                    preference,
                    preferences.getString(preference.getKey(), ""));
            if (listener == null) {
                preference.setOnPreferenceChangeListener(summaryListener);
            } else {
                preference.setOnPreferenceChangeListener((preference_, newValue) -> chainChangeListeners(listener, summaryListener, preference_, newValue));
            }
        }

        /**
         * Number picker over offsets from +100 dB down to -50 dB. Picker index i shows 100 - i, so
         * index 0 is +100, index 100 is +0 and index 150 is -50.
         */
        private void showDecibelOffsetPicker(Preference preference, String dialogTitle) {
            final View root = View.inflate(getActivity(), R.layout.number_picker_view, null);
            final int baseOffset = 100;
            final int maxRange = 150;
            final float currentOffset = preference.getSharedPreferences().getFloat(preference.getKey(), 0.f);
            final NumberPicker picker = root.findViewById(R.id.numberPicker);
            picker.setWrapSelectorWheel(false);
            picker.setMinValue(0);
            picker.setMaxValue(maxRange);
            {
                String[] values = new String[maxRange + 1];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = String.format(Locale.US, "%+d dB", baseOffset - i);
                }
                picker.setDisplayedValues(values);
            }
            // The stored offset maps back to an index: -3.4 rounds to -3, giving 103. With
            // wrapping off, NumberPicker clamps an index outside 0..150 to the nearest end.
            picker.setValue(baseOffset - (int)Math.round(currentOffset));

            new AlertDialog.Builder(requireContext())
                    .setTitle(dialogTitle)
                    .setView(root)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 103 gives back -3. Writing straight to shared preferences does
                            // not call the preference's change listener, so the summary is set
                            // here by hand.
                            final float offset = baseOffset - picker.getValue();
                            preference.getSharedPreferences()
                                    .edit()
                                    .putFloat(
                                            getString(R.string.pref_key_custom_decibel_offset),
                                            offset)
                                    .apply();
                            preference.setSummary(String.format(Locale.US, "%+.0f dB", offset));
                        }
                    }).show();
        }

    }

    private static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * Posts to the main looper so a toast can be requested from any thread and still be shown on
     * the UI thread.
     */
    private static void postToast(Context context, int resId, int duration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            showToast(context, resId, duration);
        });
    }

    /**
     * Opens the settings screen from another activity with no extras.
     */
    static void startSelf(Activity activity) {
        final Intent intent = new Intent(activity, SettingsActivity.class);
        startActivitySafely(activity, intent);
    }

    /**
     * A missing handler for the intent becomes a long toast instead of an uncaught exception.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            postToast(context, R.string.alert_message_app_not_found, Toast.LENGTH_LONG);
        }
    }

    /**
     * Tells the user a locked setting needs an upgrade; the detail button opens the address held
     * in a string resource with ACTION_VIEW, falling back to a toast when nothing can handle it.
     */
    public static void showUpgradeDialog(Context context, CharSequence title, Drawable icon) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setMessage(R.string.message_upgrade)
                .setPositiveButton(R.string.label_see_detail, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String url = context.getString(R.string.about_upgrade_content);
                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        SettingsActivity.startActivitySafely(context, intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The reset confirmation currently showing, or null; accessed under this activity's monitor
     * and cleared by the dialog's dismiss listener.
     */
    private Dialog resetDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second one.
        if (savedInstanceState == null) {
            final SettingsFragment fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
            // PREF_TO_EDIT carries the string resource id of a preference key; 0 means none.
            final int prefToEdit =
                    getIntent().getIntExtra("PREF_TO_EDIT", 0);
            if (prefToEdit != 0) {
                // Deferred with a post so the click runs on a later pass of the main loop, after
                // this onCreate has returned and the fragment committed above has been attached.
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @SuppressLint("RestrictedApi")
                            @Override
                            public void run() {
                                fragment.getPreferenceByResId(prefToEdit).performClick();
                            }
                        });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-open reset dialog so its window is not left attached to a destroyed
        // activity.
        synchronized (this) {
            if (resetDialog != null) {
                resetDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_item_restore_default_settings) {
            showResetDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces any open reset dialog with a new one.
     */
    private synchronized void showResetDialog() {
        if (resetDialog != null) {
            resetDialog.dismiss();
        }

        Drawable icon = AppCompatResources.getDrawable(this, android.R.drawable.ic_dialog_alert);
        if (icon != null) {
            icon.setColorFilter(new android.graphics.PorterDuffColorFilter(
                    0xFFFFBB00, android.graphics.PorterDuff.Mode.SRC_IN));

        }

        resetDialog = new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(R.string.menu_label_reset_to_default)
                .setMessage(R.string.message_confirm_to_initialize_settings)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetAllSettings();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (SettingsActivity.this) {
                            // Dismiss callbacks arrive later through the message queue, so an
                            // older dialog dismissed above may report after the newer one is
                            // stored; the identity check keeps the newer reference.
                            if (resetDialog == dialog) {
                                resetDialog = null;
                            }
                        }
                    }
                }).create();

        resetDialog.show();
    }

    /**
     * Finishes this instance and starts a fresh one, so every preference is rebuilt from the reset
     * values.
     */
    private void relaunchActivity() {
        finish();
        startSelf(this);
    }

    private void resetAllSettings() {
        // The separate "prefs_hint" file is cleared as well, asynchronously with apply.
        getSharedPreferences("prefs_hint", MODE_PRIVATE)
                .edit().clear().apply();
        // commit writes synchronously and returns whether it succeeded, which chooses between the
        // success and failure branches.
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                .edit()
                .clear()
                .commit()) {
            // readAgain set to true makes the XML defaults be written even though defaults were
            // applied before.
            PreferenceManager
                    .setDefaultValues(SettingsActivity.this,
                            R.xml.settings_fragment, true);
            Toast.makeText(
                    SettingsActivity.this,
                    R.string.message_all_settings_initialized,
                    Toast.LENGTH_SHORT)
                    .show();

            relaunchActivity();
        } else {
            Toast.makeText(SettingsActivity.this, R.string.message_failed_to_initialize_settings, Toast.LENGTH_SHORT).show();
        }
    }
}
