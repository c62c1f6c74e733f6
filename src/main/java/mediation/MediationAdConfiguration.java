package mediation;

import android.os.Bundle;

import ads.AdConfiguration;

/**
 * Configuration of a mediated ad request together with its extras.
 */
public class MediationAdConfiguration {
    /**
     * The {@link AdConfiguration} of this request.
     */
    private final AdConfiguration configuration;

    /**
     * The extras associated with this request.
     */
    private final Bundle extras;

    /**
     * Stores both references as given; the bundle is not copied, so later changes by the caller
     * show through.
     */
    public MediationAdConfiguration(AdConfiguration configuration, Bundle extras) {
        this.configuration = configuration;
        this.extras = extras;
    }
}
