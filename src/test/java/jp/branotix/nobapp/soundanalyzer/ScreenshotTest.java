/*
 * Robolectric tests for the screenshot button of MainActivity, which is fed by
 * ToneSource.sine(1000, 0.5). They cover a tap that saves a PNG through MediaStore, the hint
 * dialog, the thumbnail that opens a viewer, the long-press countdown, and the toasts shown when
 * storage is missing or a write fails. launch points MediaStore output streams at in-memory
 * buffers collected in saved, so a test can decode exactly what the app wrote and count how many
 * images it saved. waitFor polls a condition while the app runs, and countPixels measures what was
 * drawn in a band of the decoded image.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import jp.branotix.nobapp.soundanalyzer.free.R;

/**
 * Native graphics mode makes the decoded Bitmap hold real rendered pixels. The paused looper means
 * posted work runs only while Start.run is driving it, which is why every step is followed by a
 * Start.run call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScreenshotTest {
    /**
     * Base URI of the primary external image collection. Each inserted image is addressed by
     * appending its numeric id, so the first save is IMAGES plus "1".
     */
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    /** The PNGs the app writes through MediaStore, in order (Robolectric's media store numbers them from 1). */
    private final List<ByteArrayOutputStream> saved = new ArrayList<>();

    @After
    public void close() {
        // Runs after every test so no launched activity or state carries over into the next test.
        Start.close();
    }

    /**
     * Sets the storage state before launching so the app sees it from the first capture. The flag
     * is mounted when true and unmounted otherwise.
     */
    private MainActivity launch(boolean mounted) throws Exception {
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Registers ids 1 to 5 so up to five saves per test get a buffer. Each time the app opens
        // one of these URIs, the supplier adds a fresh stream to saved, so saved.size() counts the
        // streams opened.
        for (int id = 1; id <= 5; id++) {
            shadowOf(resolver).registerOutputStreamSupplier(Uri.withAppendedPath(IMAGES, "" + id), () -> {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                saved.add(out);
                return out;
            });
        }
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        // Lets the app run for 1500 ms before any test acts.
        Start.run(1500);
        return activity;
    }

    /**
     * Polls up to 100 times with Start.run(100) between checks, which gives the condition about 10
     * 000 ms. It stops as soon as the condition holds. If the condition never holds, the final
     * assertTrue fails without a message.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Start.run(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns false when no dialog has been shown yet. Otherwise it compares the latest dialog's
     * message text with the hint string, so a different dialog that is still showing does not
     * count.
     */
    private static boolean hintShowing() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .equals(RuntimeEnvironment.getApplication().getString(R.string.hint_screenshot));
    }

    /**
     * Scans rows from top (inclusive) to bottom (exclusive) across the full width. For example,
     * top 0 and bottom 120 on a 1080-wide image tests 129 600 pixels.
     */
    private static int countPixels(Bitmap bitmap, int top, int bottom, IntPredicate test) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (test.test(bitmap.getPixel(x, y))) count++;
        return count;
    }

    @Test
    public void tapSavesTheCaptureWithHeaderAndFooterThenTheHintAndTheThumbnailOpenTheViewer() throws Exception {
        final MainActivity activity = launch(true);
        activity.findViewById(R.id.screenshotButton).performClick();
        waitFor(ScreenshotTest::hintShowing);

        // Saved through MediaStore as a PNG named after the time.
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Reads the display name of the first insert. The regex expects SoundAnalyzer_ followed by
        // the date and time in dashed form, for example SoundAnalyzer_2000-01-02_03-04-05.png.
        final String name = shadowOf(resolver).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        assertTrue(name, name.matches("SoundAnalyzer_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
        // saved.get(0) is the buffer behind id 1, the first image inserted.
        final byte[] png = saved.get(0).toByteArray();
        final Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The visible views below a 60dp header, over a 16dp footer.
        final float density = activity.getResources().getDisplayMetrics().density;
        // At density 2 this gives a 120 px header and a 32 px footer, so an 800 px content view
        // yields a 952 px tall image.
        final int header = Math.round(60 * density), footer = Math.round(16 * density);
        final View content = activity.findViewById(R.id.resizerLayout);
        assertEquals(content.getWidth(), image.getWidth());
        assertEquals(header + content.getHeight() + footer, image.getHeight());
        final int background = activity.getColor(R.color.analyzer_background);
        // Any pixel that differs from the analyzer background colour counts as drawn.
        final IntPredicate drawn = c -> c != background;
        assertTrue(countPixels(image, 0, header, drawn) > 500);    // logo, app name, range text
        assertTrue(countPixels(image, image.getHeight() - footer, image.getHeight(), drawn) > 50);  // time
        // The spectrum's green curve is drawn just below the header.
        final int spectrumBottom = header + activity.findViewById(R.id.analyzerViewContainer).getHeight();
        assertTrue(countPixels(image, header, spectrumBottom,
                c -> Color.green(c) > 150 && Color.red(c) < 100 && Color.blue(c) < 100) > 100);

        // The flash is over: nothing covers the screen.
        assertEquals(0f, activity.findViewById(R.id.flashView).getAlpha(), 0f);

        // Confirming the hint shows the thumbnail, whose tap opens the image in a viewer.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the app 300 ms after confirming so the thumbnail can appear before its visibility
        // is checked.
        Start.run(300);
        final View thumbnail = activity.findViewById(R.id.screenshotThumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        thumbnail.performClick();
        // Reads the intent the thumbnail tap started. It must be an ACTION_VIEW on id 1's URI with
        // read permission granted, so the viewer can open the image.
        final Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.withAppendedPath(IMAGES, "1"), viewer.getData());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Start.run(300);
        // Once the viewer has been started, the thumbnail is hidden.
        assertEquals(View.GONE, thumbnail.getVisibility());
    }

    @Test
    public void hintShowsUntilConfirmedAndTheThumbnailHidesAfter5sOrToastsWithoutViewer() throws Exception {
        final MainActivity activity = launch(true);
        final View button = activity.findViewById(R.id.screenshotButton);
        final View thumbnail = activity.findViewById(R.id.screenshotThumbnail);
        button.performClick();
        waitFor(ScreenshotTest::hintShowing);
        final Dialog first = ShadowDialog.getLatestDialog();
        // cancel acts like the back key. The hint is not confirmed, so it must be shown again on
        // the next capture, but the thumbnail still appears.
        first.cancel();   // back: not confirmed
        waitFor(() -> thumbnail.getVisibility() == View.VISIBLE);

        button.performClick();
        // The condition requires a new dialog object, so the still-referenced first dialog cannot
        // satisfy it.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && hintShowing());
        final Dialog second = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) second).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(300);

        // Once confirmed, no hint: the saved toast and the thumbnail.
        button.performClick();
        final String savedText = activity.getString(R.string.message_saved_screenshot);
        waitFor(() -> savedText.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertSame(second, ShadowDialog.getLatestDialog());
        assertEquals(3, saved.size());
        Start.run(300);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        // No viewer app: a toast, and the thumbnail stays until its 5 s are over.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        thumbnail.performClick();
        Start.run(300);
        assertEquals(activity.getString(R.string.message_no_image_viewer_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The thumbnail disappears once its 5 s timer runs out, even though the tap failed.
        Start.run(5000);
        assertEquals(View.GONE, thumbnail.getVisibility());
    }

    @Test
    public void longPressOffersDelaysTheCountdownSavesAtZeroAndATapCancels() throws Exception {
        final MainActivity activity = launch(true);
        final View button = activity.findViewById(R.id.screenshotButton);
        final View countdown = activity.findViewById(R.id.countDownTimer);
        final TextView count = activity.findViewById(R.id.countDownText);

        // A long press opens a list of delays. Item 0 is the 3 s countdown, so the countdown view
        // shows "3" right away.
        button.performLongClick();
        Start.run(100);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        assertEquals(List.of("In 3 seconds", "In 5 seconds", "In 10 seconds"), items);
        shadowOf(menu).clickOnItem(0);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("3", count.getText().toString());
        // waitFor's roughly 10 s budget covers the 3 s countdown. Once the hint shows, the
        // countdown is hidden and exactly one image has been saved.
        waitFor(ScreenshotTest::hintShowing);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(1, saved.size());
        ShadowDialog.getLatestDialog().cancel();

        // A tap on the countdown, or on the button, cancels it with a toast; nothing is saved.
        for (View tapped : new View[] { countdown, button }) {
            button.performLongClick();
            Start.run(100);
            menu = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(menu).clickOnItem(1);
            assertEquals("5", count.getText().toString());
            tapped.performClick();
            Start.run(300);
            assertEquals(View.GONE, countdown.getVisibility());
            assertEquals(activity.getString(R.string.message_screenshot_canceled), ShadowToast.getTextOfLatestToast());
        }
        // Runs 2000 ms more, past the end of the 5 s countdown, to show that a cancelled countdown
        // never saves late.
        Start.run(2000);
        assertEquals(1, saved.size());
    }

    @Test
    public void withoutMountedStorageOrWhenSavingFailsAToastSaysSo() throws Exception {
        // With storage unmounted, a tap produces the unavailable toast, and no MediaStore insert
        // is made at all.
        MainActivity activity = launch(false);
        activity.findViewById(R.id.screenshotButton).performClick();
        final String unavailable = activity.getString(R.string.message_external_storage_not_available);
        waitFor(() -> unavailable.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nothing was inserted so far, so the next insert gets id 1. Registering a stream for it
        // whose every write throws makes that save fail.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(IMAGES, "1"), new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("storage full");
                    }
                });
        activity.findViewById(R.id.screenshotButton).performClick();
        final String failed = activity.getString(R.string.message_failed_to_save_screenshot);
        waitFor(() -> failed.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A failed save shows neither the hint nor the thumbnail.
        assertFalse(hintShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.screenshotThumbnail).getVisibility());
    }
}
