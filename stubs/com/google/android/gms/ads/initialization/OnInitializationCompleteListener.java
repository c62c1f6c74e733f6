/*
 * Stand-in for the ad SDK (not rebuilt here: no ad server exists). Only what MainActivity calls.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
