package mediation;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

import ads.AdError;

/**
 * A listener interface for adapters that fetch interstitial ads from mediation ad networks.
 */
@Deprecated
public interface MediationInterstitialListener {

    /**
     * Called when an ad is received from mediation ad server.
     */
    void onAdLoaded(MediationInterstitialAdapter adapter);

    /**
     * Called when an ad request failed.
     */
    void onAdFailedToLoad(MediationInterstitialAdapter adapter, AdError error);

    /**
     * Called when an ad is shown.
     */
    void onAdOpened(MediationInterstitialAdapter adapter);

    /**
     * Called when an ad is closed.
     */
    void onAdClosed(MediationInterstitialAdapter adapter);
}
