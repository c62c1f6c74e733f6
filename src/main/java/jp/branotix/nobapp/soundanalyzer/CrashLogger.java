/*
 * Sends a caught throwable to Firebase Crashlytics as a non-fatal report.
 */
package jp.branotix.nobapp.soundanalyzer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * 例外を Crashlytics に記録する
 */
public class CrashLogger {

    public static void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
