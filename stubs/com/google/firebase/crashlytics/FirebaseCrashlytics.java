/*
 * Stand-in for Crashlytics (a crash-report service, not rebuilt here): recorded exceptions go to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // Only logs locally, while the service would send the report.
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
