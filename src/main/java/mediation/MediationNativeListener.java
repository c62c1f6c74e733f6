package mediation;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

import ads.AdError;
import formats.UnifiedNativeAd;

/**
 * A listener interface for adapters that fetch native ads from mediation ad networks.
 */
@Deprecated
public interface MediationNativeListener {

    /**
     * Called when an ad is received from mediation ad server.
     */
    void onAdLoaded(MediationNativeAdapter adapter);

    /**
     * Called when a native ad mapper is loaded.
     */
    void onAdLoadedMapper(MediationNativeAdapter adapter, NativeAdMapper nativeAdMapper);

    /**
     * Called when a unified native ad is loaded.
     */
    void onAdLoadedUnifiedAd(MediationNativeAdapter adapter,
            UnifiedNativeAd unifiedNativeAd);

    /**
     * Called when an ad request failed.
     */
    void onAdFailedToLoad(MediationNativeAdapter adapter, AdError error);

    /**
     * Called when an ad opens an overlay that covers the screen.
     */
    void onAdOpened(MediationNativeAdapter adapter);

    /**
     * Called when an ad is closed.
     */
    void onAdClosed(MediationNativeAdapter adapter);

    /**
     * Called when an ad triggers an in-app event.
     */
    void onAppEvent(MediationNativeAdapter adapter, UnifiedNativeAd nativeAd, String name);

    /**
     * Called when an ad is clicked.
     */
    void onAdClicked(MediationNativeAdapter adapter);
}
