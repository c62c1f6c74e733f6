package mediation;

import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;

import ads.AdChoicesInfo;
import formats.Image;

/**
 * Holds the assets and state of a mediated native ad.
 */
public abstract class NativeAdMapper {
	
	    
	/**
	 * Every asset starts null or false until an adapter sets it.
	 */
	private String                  headline;
	private List                    images;
	private String                  body;
	private Image                   icon;
	private String                  callToAction;
	private String                  advertiser;
    /**
     * Boxed so that a missing rating stays null, distinct from a rating of zero.
     */
    private Double                  starRating;
    private String                  store;
    private String                  price;
    private boolean                 hasVideoContent;
    private boolean                 overrideImpressionRecording;
    private boolean                 overrideClickHandling;
    private AdChoicesInfo           adChoicesInfo;
    /**
     * Created eagerly, so getExtras never returns null and callers add assets to it in place.
     */
    private Bundle                  extras = new Bundle();
    /**
     * No setter in this class sets mediaView, hasVideoContent, mediaContentAspectRatio or
     * adChoicesView; subclasses override the getters to supply them.
     */
    private View mediaView;
    private float mediaContentAspectRatio;
    private Object                  extraObject;
    private View                    adChoicesView;
    

    /**
     * Sets this NativeAdMapper's headline.
     */
    public final void setHeadline(String headline) { 
        this.headline = headline;
    }

    /**
     * Gets the headline of this NativeAdMapper.
     */
    public final String getHeadline() {
        return this.headline;
    }

    /**
     * Sets this NativeAdMapper's images.
     */
    public final void setImages(List<Image> images) { 
        // Keeps the caller's list by reference, not a copy.
        this.images = images;
    }

    /**
     * Gets the images of this NativeAdMapper.
     */
    public final List<Image> getImages() { 
        return this.images;
    }

    /**
     * Sets this NativeAdMapper's body.
     */
    public final void setBody(String body) { 
        this.body = body;
    }

    /**
     * Gets the body of this NativeAdMapper.
     */
    public final String getBody() { 
        return this.body;
    }

    /**
     * Sets this NativeAdMapper's icon.
     */
    public final void setIcon(Image icon) { 
        this.icon = icon;
    }

    /**
     * Gets the icon of this NativeAdMapper.
     */
    public final Image  getIcon() { 
        return this.icon;
    }

    /**
     * Sets this NativeAdMapper's call to action.
     */
    public final void setCallToAction(String callToAction) { 
        this.callToAction = callToAction;
    }

    /**
     * Gets the call to action of this NativeAdMapper.
     */
    public final String getCallToAction() { 
        return this.callToAction;
    }

    /**
     * Sets this NativeAdMapper's advertiser.
     */
    public final void setAdvertiser(String advertiser) { 
        this.advertiser = advertiser;
    }

    /**
     * Gets this NativeAdMapper's advertiser.
     */
    public final String getAdvertiser() { 
        return this.advertiser;
    }
    /**
     * Sets true if this ad's click handling is overridden by mediation.
     */
    public final void setOverrideClickHandling(boolean overrideClickHandling) { 
        this.overrideClickHandling = overrideClickHandling;
    }

    /**
     * When true, click handling is left to the mediated network rather than this SDK.
     */
    public final boolean isOverrideClickHandling() { 
        return this.overrideClickHandling;
    }

    /**
     * Sets true if this ad's impression recording is overridden by mediation.
     */
    public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) { 
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    /**
     * When true, impressions are recorded by the mediated network.
     */
    public final boolean isOverrideImpressionRecording() { 
        return this.overrideImpressionRecording;
    }

    /**
     * Sets info needed to display an AdChoices icon.
     */
    public final void setAdChoicesInfo(AdChoicesInfo adChoicesInfo) { 
        this.adChoicesInfo = adChoicesInfo;
    }

    public final AdChoicesInfo getAdChoicesInfo() { 
        return this.adChoicesInfo;
    }

    /**
     * Gets the extra assets of this ad.
     */
    public final Bundle getExtras() { 
        return this.extras;
    }

    /**
     * Sets price info.
     */
    public final void setPrice(String price) {
        this.price = price;
    }

    /**
     * Gets price info.
     */
    public final String getPrice() { 
        return this.price;
    }

    /**
     * Sets store info.
     */
    public final void setStore(String store) { 
        this.store = store;
    }

    /**
     * Gets store info.
     */
    public final String getStore() { 
        return this.store;
    }

    /**
     * Sets star rating.
     */
    public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    /**
     * Gets star rating.
     */
    public final Double getStarRating() {
        return this.starRating;
    }
    
    /**
     * Registers the views of a rendered ad for tracking.
     *
     * @param containerView     A {@code view} in the layout that contains the ad's assets.
     * @param clickableViews    The views in the layout that should handle clicks.
     * @param nonClickableViews The views in the layout that should have no click behavior.
     */
    public abstract void trackViews(View containerView, Map<String, View> clickableViews,
                                    Map<String, View> nonClickableViews);

    /**
     * Unregisters a tracked {@code view}.
     */
    public void untrackView(View view) {};

    /**
     * Gets the media view.
     */
    public View getMediaView() {
        // Null unless a subclass overrides this.
        return this.mediaView;
    }
    
    /**
     * Gets whether or not the ad has video content.
     */
    public boolean hasVideoContent() {
        return this.hasVideoContent;
    }
    
    /**
     * Handles a click on the ad.
     *
     * @param adView A {@link View} representing an ad.
     */
    public void handleClick(View adView) {
    }
    
    /**
     * Destroys the underlying ad object.
     */
    public void destroy() {
    }
    
    /**
     * Gets the video aspect ratio this ad has.
     *
     */
    public float getMediaContentAspectRatio() {
        // Stays 0 unless overridden, which callers should read as unknown.
        return this.mediaContentAspectRatio;
    }
    /**
     * Gets the duration of the video.
     */
    public float getVideoDuration() {
        // Default 0 for ads without video; video subclasses override.
        return 0;
    }

    /**
     * Get the video current time.
     */
    public float getVideoCurrentTime() {
        return 0;
    }
    
	/**
	 * Free slot for any adapter object; the type is up to the caller.
	 */
	public final Object getExtraObject() {
		return this.extraObject;
	}

	public final void setExtraObject(Object obj) {
		this.extraObject = obj;
	}
	
	public View getAdChoicesView() {
		return this.adChoicesView;
	}

}
