package mediation;

import ads.AdError;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Callback through which a mediation adapter reports the result of an ad load.
 */
@ParametersAreNonnullByDefault
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {

    /**
     * Notifies that the ad has failed to load.
     *
     * @param adError an instance of {@link AdError} that contains information about the error.
     */
    void onFailure(AdError adError);
}
