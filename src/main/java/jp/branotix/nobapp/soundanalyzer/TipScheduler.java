/*
 * Queues one-time tips keyed by app version and shows the eligible ones one after another.
 * showNext builds a VersionTracker from the stored and current versions, filters the registered
 * tips, and runChain shows the first one, waiting for its onDone before posting the next step
 * through the Handler. When the list runs out, the tracker is saved and the caller's onDone is
 * posted. Dialog tips go through the shared DialogTracker and hold the Context only weakly.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.branotix.nobapp.soundanalyzer.free.R;

public class TipScheduler {
    private final WeakReference<Context> contextRef;
    private final SharedPreferences prefs;
    private final List<Tip> tips = new ArrayList<>();
    private final DialogTracker dialogHost = new DialogTracker();
    /**
     * Bound to the constructing thread's Looper, so every chain step and onDone runs on that
     * thread; construct this on a Looper thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    public TipScheduler(Context context, SharedPreferences prefs) {
        contextRef = new WeakReference<>(context);
        this.prefs = prefs;
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * Captures the current Context at registration; the dialog later uses it only if it is still
     * reachable.
     */
    public void addNewFeaturesTip(int version, int resourceId) {
        addTip(new Tip.NewFeaturesTip(version, getContext(), dialogHost, resourceId));
    }

    public <T> void addPreferenceTip(int version, int msgId, int[] prefIds, T newValue, T oldValue, boolean defaultValue) {
        addTip(new Tip.PreferenceTip<>(version, getContext(), dialogHost, msgId, prefs, prefIds, newValue, oldValue, defaultValue));
    }

    /**
     * The chain waits until the callback runs onDone; without that call, no later tip is shown and
     * the versions are not saved.
     */
    public void addCustomTip(int version, TipStep callback) {
        addTip(new Tip(version) {
            @Override
            public void show(Runnable onDone) {
                callback.show(onDone);
            }
        });
    }

    public void addTip(Tip tip) {
        tips.add(tip);
    }

    /**
     * storedVersion goes to VersionTracker, which reads the saved version when storedVersion is 0
     * or less. With no Context left, onDone is posted and nothing is saved.
     */
    public void showNext(Runnable onDone, int storedVersion, int currentVersion) {
        Context context = getContext();
        if (context == null) {
            handler.post(onDone);
            return;
        }
        VersionTracker info = new VersionTracker(context, storedVersion, currentVersion);
        // Filtering into a new list leaves the registered tips intact, because runChain consumes
        // the list it is given.
        List<Tip> activeTipList = new ArrayList<>();
        for (Tip tip : tips) {
            if (isEligible(tip, info)) {
                activeTipList.add(tip);
            }
        }
        runChain(activeTipList, onDone, info);
    }

    /**
     * On first launch only version-0 tips qualify; otherwise a tip qualifies when its id lies in
     * (stored, current]. With stored 10 and current 12, ids 11 and 12 are shown while 10 and 13
     * are not.
     */
    private boolean isEligible(Tip tip, VersionTracker versionTracker) {
        int tipVersion = tip.id;
        if (versionTracker.isFirstLaunch()) {
            return tipVersion == 0;
        }
        return versionTracker.storedVersion < tipVersion && tipVersion <= versionTracker.currentVersion;
    }

    // 再帰的に呼ぶときに、handlerに経由させる為の処理。
    private void postChain(final List<Tip> tips, final Runnable onDone, final VersionTracker versionTracker) {
        // Posting lets the finished tip's callback, such as a dialog dismissal, return before the
        // next tip starts.
        handler.post(() -> continueChain(tips, onDone, versionTracker));
    }

    // 再帰的に呼ぶときに、handlerに経由させる為の処理。
    private void continueChain(List<Tip> tips, Runnable onDone, VersionTracker versionTracker) {
        runChain(tips, onDone, versionTracker);
    }

    /**
     * Removes and shows the head tip each round, so the list shrinks until it is empty; save runs
     * only after every tip has called onDone.
     */
    private void runChain(List<Tip> tips, Runnable onDone, VersionTracker versionTracker) {
        if (tips.isEmpty()) {
            versionTracker.save(); // チュートリアルの記録
            handler.post(onDone);
        } else {
            Tip tip = tips.remove(0); // 先頭のチュートリアルを取り出す
            tip.show(() -> postChain(tips, onDone, versionTracker));
        }
    }

    /**
     * id is the app version a tip belongs to, compared by isEligible.
     */
    abstract static class Tip implements TipStep {
        public final int id;

        public Tip(int id) {
            this.id = id;
        }

        /**
         * Adds a checkbox, preset to defaultValue, to the new-features dialog; OK stores newValue
         * when it is checked or oldValue otherwise, under each key in prefIds.
         */
        static class PreferenceTip<T> extends NewFeaturesTip {
            protected final SharedPreferences prefs;
            protected final int[] prefIds;
            protected final T newValue;
            protected final T oldValue;
            protected final boolean defaultValue;

            public PreferenceTip(int version, Context context, DialogTracker dialogHost, int msgId, SharedPreferences prefs, int[] prefIds, T newValue, T oldValue, boolean defaultValue) {
                super(version, context, dialogHost, msgId);
                this.prefs = prefs;
                this.prefIds = prefIds;
                this.newValue = newValue;
                this.oldValue = oldValue;
                this.defaultValue = defaultValue;
            }

            @Override
            protected AlertDialog.Builder createDialog(Context context, Runnable onDone) {
                AlertDialog.Builder builder = super.createDialog(context, onDone);
                View view = View.inflate(context, R.layout.enable_now_checkbox, null);
                builder.setView(view);
                CheckBox checkBox = view.findViewById(R.id.enableNowCheckbox);
                checkBox.setChecked(defaultValue);
                // Replaces the OK button set by the parent builder; the button still dismisses the
                // dialog, so the dismiss listener runs onDone after the preferences are written.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        T value = checkBox.isChecked()? newValue : oldValue;
                        // A null choice writes nothing; types other than String, Boolean, Long,
                        // Integer and Float are skipped for each key, and the resource ids are
                        // resolved to key strings here.
                        if (value != null) {
                            SharedPreferences.Editor edit = prefs.edit();
                            for (int resId : prefIds) {
                                String prefId = context.getString(resId);

                                if (value instanceof  String) {
                                    edit.putString(prefId, (String) value);
                                } else if (value instanceof Boolean) {
                                    edit.putBoolean(prefId, (Boolean)value);
                                } else if (value instanceof Long) {
                                    edit.putLong(prefId, (Long)value);
                                } else if (value instanceof Integer) {
                                    edit.putInt(prefId, (Integer)value);
                                } else if (value instanceof Float) {
                                    edit.putFloat(prefId, (Float)value);
                                }
                            }
                            edit.apply();
                        }
                    }
                });
                return builder;
            }
        }

        /**
         * Not cancelable, so back or outside taps cannot close it; only OK dismisses it, and the
         * dismiss listener resumes the chain.
         */
        static class NewFeaturesTip extends DialogTip {
            protected final int msgId;

            public NewFeaturesTip(int id, Context context, DialogTracker host, int msgId) {
                super(id, context, host);
                this.msgId = msgId;
            }

            @Override
            protected AlertDialog.Builder createDialog(Context context, Runnable onDone) {
                return new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_info)
                        .setTitle(R.string.dialog_title_new_features)
                        .setMessage(msgId)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                onDone.run();
                            }
                        });
            }
        }

        /**
         * If the Context has been collected, onDone runs right away so the chain does not stall;
         * otherwise the built dialog goes to the shared DialogTracker.
         */
        abstract static class DialogTip extends ContextTip {
            protected final DialogTracker host;

            public DialogTip(int id, Context context, DialogTracker host) {
                super(id, context);
                this.host = host;
            }

            @Override
            public void show(Runnable onDone) {
                Context context = getContext();
                if (context == null) {
                    onDone.run();
                } else {
                    AlertDialog.Builder builder = createDialog(context, onDone);
                    host.showDialog(builder.create());
                }
            }

            protected abstract AlertDialog.Builder createDialog(Context context, Runnable onDone);
        }

        /**
         * Holds the Context weakly so a queued tip does not keep it alive.
         */
        abstract static class ContextTip extends Tip {
            private final WeakReference<Context> contextRef;

            public ContextTip(int id, Context context) {
                super(id);
                contextRef = new WeakReference<>(context);
            }

            protected Context getContext() {
                return contextRef.get();
            }
        }
    }

    /**
     * Each step must eventually run onDone for the chain to continue.
     */
    interface TipStep {
        void show(Runnable onDone);
    }
}
