package capture;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A view that draws itself into a screenshot; ScreenshotRenderer finds these among the visible
 * views of the screen.
 */
public interface CaptureAwareView {

    int getVisibility();

    /** Called before drawForCapture. */
    void setCaptureTime(long time);

    /**
     * Draws the view's content into the capture canvas, at the time set just before by
     * setCaptureTime.
     */
    void drawForCapture(Canvas canvas);

    /** Sets rect to where the watermark goes; returns false where the view wants none. */
    boolean getWatermarkBounds(Rect rect);
}
