/*
 * Stand-in for the ad SDK (not rebuilt here: no ad server exists). Only what MainActivity calls.
 */
package com.google.android.gms.ads;

/** Ad events; the SDK's obfuscated names f, i and j are kept as MainActivity overrides them. */
public abstract class AdListener {
    public void f() {
    }

    public void i() {
    }

    public void j() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
