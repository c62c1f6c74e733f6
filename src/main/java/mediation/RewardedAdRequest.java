/*
 * Carries a mediated rewarded request: the shared settings go to AdRequestBase and this class
 * keeps the rewarded configuration.
 */
package mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import ads.RewardedAdConfiguration;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Configuration of a mediated rewarded ad request.
 */
@ParametersAreNonnullByDefault
public class RewardedAdRequest extends AdRequestBase {
    /**
     * The {@link RewardedAdConfiguration} of this request.
     */
    private final RewardedAdConfiguration adConfiguration;

    /**
     * The configuration sits second to last, before publisherProvidedId, so positional callers
     * must not copy the interstitial constructor's order.
     */
    public RewardedAdRequest(
            Context context,
            String serverParameters,
            Bundle networkExtras,
            Bundle headerExtras,
            boolean isTesting,
            Location location,
            int gender,
            int tagForChildDirectedTreatment,
            String requestAgent,
            RewardedAdConfiguration adConfiguration,
            String publisherProvidedId) {
        // networkExtras and headerExtras fill the base's two extras slots in that order; the
        // configuration is held back and stored afterwards.
        super(
                context,
                serverParameters,
                networkExtras,
                headerExtras,
                isTesting,
                location,
                gender,
                tagForChildDirectedTreatment,
                requestAgent,
                publisherProvidedId);
        this.adConfiguration = adConfiguration;
    }
}
