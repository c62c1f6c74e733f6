package mediation;

import video.VideoController;

/**
 * Implemented by mediation ads that expose a video controller.
 */
public interface VideoControllerProvider {

    /**
     * Returns the VideoController of the mediation ad.
     *
     */
    VideoController getVideoController();
}
