/*
 * Stand-in for the ad SDK (not rebuilt here: no ad server exists). Only what MainActivity calls.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
