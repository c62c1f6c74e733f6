/*
 * Extends the request parameters with GDPR applicability, video and native options, custom
 * targeting and a debugging flag, as accessors only.
 */
package mediation;

import java.util.Map;

import formats.NativeAdOptions;
import options.VideoOptions;

@Deprecated
public interface ExtendedRequestConfig extends AdRequestConfig {

    public boolean isSubjectToGdpr();
    
    public VideoOptions getVideoOptions();
    
    public Map getCustomTargeting();
    
    @Deprecated
    public NativeAdOptions getNativeAdOptions();
    
    public boolean isDebugging();
}
