/*
 * Stand-in for the ad SDK (not rebuilt here: no ad server exists). Only what MainActivity calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Nothing to initialize: the listener is not called, as the caller does not wait for it. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
