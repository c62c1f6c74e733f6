package mediation;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

import ads.AdError;

/**
 * A listener interface for adapters that fetch banner ads from mediation ad networks.
 */
@Deprecated
public interface MediationBannerListener {

    /**
     * Called when an ad is received from mediation ad server.
     */
    void onAdLoaded(MediationBannerAdapter adapter);

    /**
     * Called when an ad request failed.
     */
    void onAdFailedToLoad(MediationBannerAdapter adapter, AdError error);

    /**
     * Called when an ad opens an overlay that covers the screen.
     */
    void onAdOpened(MediationBannerAdapter adapter);

    /**
     * Called when an ad is closed.
     */
    void onAdClosed(MediationBannerAdapter adapter);

    /**
     * Called when an ad is clicked.
     */
    void onAdClicked(MediationBannerAdapter adapter);

    /**
     * Called when an ad triggers an in-app event.
     */
    void onAppEvent(MediationBannerAdapter adapter, String name, String info);
}
