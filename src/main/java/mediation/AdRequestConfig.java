package mediation;

import java.util.Date;
import java.util.Set;

/**
 * Parameters of a mediated ad request.
 */
@Deprecated
public interface AdRequestConfig {

    /**
     * Gets a Set of keywords set as part of the ad request parameters.
     */
    public Set<String> getKeywords();
    
    /**
     * Deprecated along with the rest of this interface; values come from whatever request built
     * the config.
     */
    @Deprecated
    public Date getBirthday();
    
    @Deprecated
    public int getTagForChildDirected();

    public boolean isTesting();

    @Deprecated
    public boolean isDesignedForFamilies();

    public int getGender();

}
