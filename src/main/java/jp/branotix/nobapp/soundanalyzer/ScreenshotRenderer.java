/*
 * Builds a screenshot Bitmap from the live view hierarchy. It has a header band with the launcher
 * icon, the app name and a copy of headerView, a content area the size of the root group, and a
 * footer with the current local date and time. Content is not drawn from rootGroup itself: render
 * collects every visible CaptureAwareView beneath it, positions each one by its offset in the root
 * and lets it draw itself, optionally with a faint watermark inside the bounds the view reports.
 * All sizes come from the root's current size and the display density, and createBitmap rejects a
 * zero width or height, so render needs the root to be laid out.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.branotix.nobapp.soundanalyzer.free.R;

import capture.CaptureAwareView;

public class ScreenshotRenderer {

    private final Context context;
    private final ViewGroup rootGroup;
    private final TextView headerView;

    ScreenshotRenderer(final Context context,
                       final ViewGroup rootGroup, final TextView headerView) {
        this.context = context;
        this.rootGroup = rootGroup;
        this.headerView = headerView;
    }

    /**
     * Measures at 100px, then scales so the bounds fit both limits while keeping the aspect ratio.
     * For example, text measuring 400x50 at size 100 in a 200x40 box gives scale min(0.5, 0.8) =
     * 0.5, so size 50. The paint keeps the new size, and the returned bounds are measured again at
     * that size, relative to the baseline origin.
     */
    private Rect fitTextSize(final Paint paint, final String text,
                             final float maxWidth, final float maxHeight) {
        // Make sure to calculate correct bounds of the text
        final Rect cacheBounds = new Rect();
        paint.setTextSize(100.0f);
        paint.getTextBounds(text, 0, text.length(), cacheBounds);
        final float scale = Math.min(maxWidth / cacheBounds.width(),
                maxHeight / cacheBounds.height());
        paint.setTextSize(100.0f * scale);
        paint.getTextBounds(text, 0, text.length(), cacheBounds);
        return cacheBounds;
    }

    /**
     * A negative flag aligns to the left or top, a positive flag to the right or bottom, and zero
     * centres. The bounds are relative to the text origin, so subtracting them places the ink
     * rather than the origin against the edge; with textRect.left = 3, left alignment starts
     * drawing at rectangle.left - 3.
     */
    private void drawAligned(final Canvas canvas, final String text, final Rect rectangle,
                             final int horizontalFlag, final int verticalFlag, final Paint paint) {
        final Rect textRect = fitTextSize(paint, text, rectangle.width(), rectangle.height());
        canvas.drawText(text, 0, text.length(),
                (        horizontalFlag    <    0 ?     rectangle.left     - textRect.left
                        : (horizontalFlag    >    0 ?     rectangle.right    - textRect.right
                        :                                rectangle.centerX()- textRect.centerX())),
                (          verticalFlag    <    0 ?     rectangle.top      - textRect.top
                        : (verticalFlag      >    0 ?     rectangle.bottom    - textRect.bottom
                        :                                rectangle.centerY() - textRect.centerY())),
                paint);
    }

    /**
     * Draws the watermark in bold sans-serif, white at alpha 0x22 (about 13%), at the size that
     * fits 80% of the width and 20% of the height of the bounds. The origin is inset from the
     * bottom-left corner by half the text size horizontally and a third of it vertically.
     */
    private void drawWatermark(final Canvas canvas, final Rect rectangle) {
        final String text = context.getString(R.string.screenshot_watermark);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setColor(0x22ffffff);
        fitTextSize(paint, text, rectangle.width() * 0.8f, rectangle.height() * 0.2f);
        canvas.drawText(text, 0, text.length(),
                rectangle.left + Math.round(paint.getTextSize() / 2),
                rectangle.bottom - Math.round(paint.getTextSize() / 3),
                paint);
    }

    /**
     * Searches depth-first in child order. The subtree of a hidden ViewGroup is skipped entirely,
     * and a CaptureAwareView that is also a ViewGroup is not searched further.
     */
    private List<CaptureAwareView> findVisibleCaptureViews(final ViewGroup viewGroup) {
        final List<CaptureAwareView> views = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View view = viewGroup.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (view instanceof CaptureAwareView) {
                    views.add((CaptureAwareView)view);
                } else if (view instanceof ViewGroup) {
                    views.addAll(findVisibleCaptureViews((ViewGroup) view));
                }
            }
        }
        return views;
    }

    /**
     * Walks up the parent chain until it reaches group, adding each intermediate parent's left and
     * top padding to the child's own left and top. The view must be a descendant of group;
     * otherwise the walk reaches a parent that is not a ViewGroup, or null, and throws.
     */
    private int[] getOffsetInGroup(final ViewGroup group, final View view) {
        final ViewGroup parent = (ViewGroup)view.getParent();
        if (parent == group) {
            return new int[] { view.getLeft(), view.getTop() };
        } else {
            final int[] result = getOffsetInGroup(group, parent);
            result[0] += parent.getPaddingLeft() + view.getLeft();
            result[1] += parent.getPaddingTop() + view.getTop();
            return result;
        }
    }

    /**
     * background fills the whole bitmap. timeStamp is passed to each content view through
     * setCaptureTime, while the footer shows the clock at render time. At density 2 with a
     * 1080x1600 root, the header is 120px and the footer 32px, so the bitmap is 1080x1752.
     */
    Bitmap render(final int background, final boolean watermark, final long timeStamp) {
        final float density = context.getResources().getDisplayMetrics().density;
        final int imgHeaderLeft = 0, imgHeaderTop = 0, imgHeaderHeight = Math.round(60 * density),
                imgHeaderRight = rootGroup.getWidth();
        final int imgContentWidth = imgHeaderRight - imgHeaderLeft, imgContentLeft = imgHeaderLeft,
                imgContentHeight = rootGroup.getHeight();
        final int imgFooterHeight = Math.round(16 * density),
                imgFooterRight = imgHeaderRight;
        final int imgWidth = imgContentWidth, imgHeight =
                imgContentHeight + imgHeaderHeight + imgFooterHeight;
        final Bitmap bmp = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        canvas.drawColor(background);
        // Draw the header
        // Draw the logo
        final int iconMarginLeft = Math.round((0.1f * imgHeaderHeight));
        final int iconMarginTop = Math.round((0.05f * imgHeaderHeight));
        final int iconHeight = Math.round((imgHeaderHeight - 2 * iconMarginTop) * 0.75f);
        // This save is restored only after headerView is drawn, so the title and header view
        // coordinates below are measured from the icon margins, not from the bitmap corner.
        canvas.save();
        canvas.translate(imgHeaderLeft + iconMarginLeft, imgHeaderTop + iconMarginTop);
        final Drawable iconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.mipmap.ic_launcher);
        if (iconDrawable != null) {
            iconDrawable.setBounds(0, 0, iconHeight, iconHeight);
            iconDrawable.draw(canvas);
        }
        // Draw the title
        final String appName = context.getString(R.string.app_name);
        final Paint appNamePaint = new Paint();
        appNamePaint.setStyle(Paint.Style.FILL);
        appNamePaint.setColor(0xffffffff);
        appNamePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Spans from the icon's right edge to the content width at icon height, then insets. With
        // an 81px icon the insets are round(24.3) = 24 horizontally and round(20.25) = 20
        // vertically.
        final Rect appNameRect = new Rect(iconHeight, 0, imgContentWidth,  iconHeight);
        appNameRect.inset(Math.round(0.3f * iconHeight), Math.round(0.25f * iconHeight));
        drawAligned(canvas, appName, appNameRect, -1, 0, appNamePaint);
        // Draw the state text at bottom-right
        final int stateLeft = imgContentLeft + imgContentWidth - headerView.getWidth(),
                stateTop = imgHeaderHeight - 2 * iconMarginTop - headerView.getHeight();
        final ViewGroup.MarginLayoutParams params =
                (ConstraintLayout.LayoutParams)headerView.getLayoutParams();
        canvas.save();
        canvas.translate(stateLeft, stateTop - params.bottomMargin);
        headerView.draw(canvas);
        canvas.restore();
        canvas.restore();
        // Draw the footer
        canvas.save();
        canvas.translate(0.0f, imgHeight - imgFooterHeight);
        // The pattern uses Locale.US formatting and the default time zone.
        final String timestampText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                new Date());
        final Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xff888888);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(0.7f * imgFooterHeight);
        // Right alignment makes x the end of the text, inset by 20% of the footer height from the
        // right edge; the baseline sits at 80% of the footer height.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(
                timestampText,
                imgFooterRight - 0.20f * imgFooterHeight,
                (0.80f) * imgFooterHeight,
                textPaint);
        canvas.restore();

        // Draw the contents
        final List<CaptureAwareView> captureAwareViews = findVisibleCaptureViews(rootGroup);
        for (final CaptureAwareView view : captureAwareViews) {
            // The view is visible
            if (view.getVisibility() == View.VISIBLE) {
                view.setCaptureTime(timeStamp);
                // Draw the canvas
                final int[] offsetInGroup = getOffsetInGroup(rootGroup, (View)view);
                canvas.save();
                canvas.translate(
                        imgContentLeft + offsetInGroup[0],
                        imgHeaderTop + imgHeaderHeight + offsetInGroup[1]
                );
                view.drawForCapture(canvas);
                if (watermark) {
                    final Rect watermarkRect = new Rect();
                    // The watermark is drawn only when the view reports bounds, and it is drawn in
                    // the view's translated coordinates, so those bounds are relative to the view.
                    if (view.getWatermarkBounds(watermarkRect)) {
                        drawWatermark(canvas, watermarkRect);
                    }
                }
                canvas.restore();
            }
        }

        return bmp;
    }
}
