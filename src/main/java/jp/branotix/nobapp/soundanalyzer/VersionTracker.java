/*
 * Works out launch counts and first-launch times for the app and for the current version from a
 * private SharedPreferences file, and writes them back in save. The constructor only reads, so
 * save must be called for the counts to advance, as TipScheduler does after its tips.
 * isFirstLaunch decides whether version-0 tips are shown.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

final class VersionTracker {
    private final WeakReference<Context> contextRef;
    final int storedVersion;
    final int currentVersion;
    final long appFirstLaunch;
    final int appLaunchCount;
    final long versionFirstLaunch;
    final int versionLaunchCount;

    VersionTracker(Context context, int storedVersion, int currentVersion) {
        contextRef = new WeakReference<>(context);
        // A currentVersion of 0 is replaced by a fixed default code.
        if (currentVersion == 0) {
            currentVersion = 1120201;
        }
        this.currentVersion = currentVersion;
        final SharedPreferences prefs = getPrefs();
        // A positive storedVersion from the caller wins over the saved one.
        if (0 < storedVersion) {
            this.storedVersion = storedVersion;
        } else {
            this.storedVersion = prefs.getInt("VersionManager.version", 0);
        }
        final long now = System.currentTimeMillis();
        // There are three cases: nothing stored is a first launch with both counts at 1; the same
        // version adds 1 to both counts; a new version keeps the app totals and restarts the
        // version count at 1. For example, app_count 4 with a new version gives 5 and 1.
        if (this.storedVersion == 0) {
            // アプリ初回起動時の場合
            appFirstLaunch = now;
            appLaunchCount = 1;
            versionFirstLaunch = now;
            versionLaunchCount = 1;
        } else if (currentVersion == this.storedVersion) {
            // アプリ起動日と起動回数、バージョン起動日と起動回数を記録
            appFirstLaunch = prefs.getLong("VersionManager.app_since", 0);
            versionFirstLaunch = prefs.getLong("VersionManger.ver_since", 0);
            appLaunchCount = prefs.getInt("VersionManager.app_count", 0) + 1;
            versionLaunchCount = prefs.getInt("VersionManager.ver_count", 0) + 1;
        } else {
            // アプリバージョンが切り替わった際
            appFirstLaunch = prefs.getLong("VersionManager.app_since", 0);
            appLaunchCount = prefs.getInt("VersionManager.app_count", 0) + 1;
            versionFirstLaunch = now;
            versionLaunchCount = 1;
        }
    }

    private SharedPreferences getPrefs() {
        return contextRef.get().getSharedPreferences("VersionManager", Context.MODE_PRIVATE);
    }

    /**
     * Also true when a version is stored but app_count was never saved, since 0 + 1 = 1.
     */
    boolean isFirstLaunch() {
        return appLaunchCount == 1;
    }

    void save() {
        // 現在のアプリバージョンコード、アプリの初回起動日と通算起動回数、
        // バージョンの初回起動日と起動回数を保存。
        getPrefs().edit()
                .putInt("VersionManager.version", currentVersion)
                .putLong("VersionManager.app_since", appFirstLaunch)
                .putInt("VersionManager.app_count", appLaunchCount)
                .putLong("VersionManger.ver_since", versionFirstLaunch)
                .putInt("VersionManager.ver_count", versionLaunchCount)
                .apply();
    }
}
