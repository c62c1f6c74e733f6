package mediation;

import ads.MediationAdapter;

/**
 * Deprecated, do not use.
 *
 * @deprecated Do not use.
 */
@SuppressWarnings("rawtypes")
@Deprecated
public final class LegacyAdapter extends MediationAdapter {
}
