/*
 * Stand-in for the ad SDK (not rebuilt here: no ad server exists). Only what MainActivity calls.
 */
package com.google.android.gms.ads;

/** Ad events. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
