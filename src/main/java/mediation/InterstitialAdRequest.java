/*
 * Carries a mediated interstitial request: every shared request setting goes to AdRequestBase, and
 * this class keeps only the interstitial configuration alongside it.
 */
package mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import interstitial.InterstitialAdConfiguration;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Configuration of a mediated interstitial ad request.
 */
@ParametersAreNonnullByDefault
public class InterstitialAdRequest extends AdRequestBase {
    /**
     * The {@link InterstitialAdConfiguration} of this request.
     */
    private final InterstitialAdConfiguration adConfiguration;

    /**
     * The interstitial configuration is the last parameter, after publisherProvidedId, while
     * RewardedAdRequest takes its configuration before that id.
     */
    public InterstitialAdRequest(
            Context context,
            String serverParameters,
            Bundle gmaMediationExtras,
            Bundle mediationExtras,
            boolean isTesting,
            Location location,
            int gender,
            int tagForChildDirectedTreatment,
            String requestAgent,
            String publisherProvidedId,
            InterstitialAdConfiguration adConfiguration) {
        // The ten shared settings are forwarded in their declared order, and the two extras
        // bundles keep their positions, so swapping arguments here swaps them in the base.
        super(
                context,
                serverParameters,
                gmaMediationExtras,
                mediationExtras,
                isTesting,
                location,
                gender,
                tagForChildDirectedTreatment,
                requestAgent,
                publisherProvidedId);
        this.adConfiguration = adConfiguration;
    }
}
