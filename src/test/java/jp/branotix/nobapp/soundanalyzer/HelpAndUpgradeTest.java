/*
 * Robolectric tests of the help overlay, the new-feature tips after an update, the about screen,
 * and the free edition's upgrade dialog and banner. Most tests launch the main activity through
 * Start with a synthetic tone and advance the paused main looper with Start.run. They then check
 * the shown views, dialogs, started intents, toasts and stored preferences, and the @After hook
 * closes whatever Start launched. Static helpers walk the view tree for shown views and their
 * texts, read the latest alert dialog, compare the image an ImageSwitcher holds, and count the
 * view tree's global layout listeners through reflection. The "VersionManager" preferences are
 * written before a launch to set the version that launch compares against.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.branotix.nobapp.soundanalyzer.free.R;

/**
 * NATIVE graphics makes drawing produce real pixels, which the arrow count needs. With a PAUSED
 * looper, posted work runs only when the test idles or advances the main looper, so each step is
 * followed by Start.run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class HelpAndUpgradeTest {

    /**
     * The about text, the upgrade dialog's button and the banner are all checked against this one
     * address, so it must match what the app opens.
     */
    private static final String UPGRADE_URL = "https://example.com/upgrade";

    /**
     * Acts like a tap on a toolbar menu item by going through performIdentifierAction. The
     * activity's layout must contain R.id.toolBar, or the cast and call fail.
     */
    private static void selectMenuItem(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(id, 0);
    }

    /** The views of the given type that are shown on the screen. */
    private static <T extends View> List<T> shown(View view, Class<T> type, List<T> found) {
        // isShown is true only when the view and every ancestor are visible and attached, so
        // controls inside a hidden group are skipped even though their subtree is still walked.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        // The walk is depth-first, so results come in tree order. Matches go into the list the
        // caller passes, so each caller passes a fresh one.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * Buttons are TextViews too, so their labels (such as "OK") appear in this list alongside the
     * tip texts.
     */
    private static List<String> texts(Activity activity) {
        final List<String> texts = new ArrayList<>();
        for (TextView v : shown(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            texts.add(v.getText().toString());
        return texts;
    }

    /**
     * Tests read whether the analysis runs from this button's content description, "Start
     * analysis" or "Stop analysis".
     */
    private static View startStop(Activity activity) {
        return activity.findViewById(R.id.analyzerStartStopButton);
    }

    /**
     * This private preferences file of the test application holds the stored version and launch
     * count that the update tests write and read.
     */
    private static SharedPreferences versionPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VersionManager", Context.MODE_PRIVATE);
    }

    /**
     * Fails when no alert dialog has been shown, when the latest one is closed, or when its
     * message differs from the given one. The dialog is returned so the caller can press its
     * buttons.
     */
    private static AlertDialog answerTip(String message) throws InterruptedException {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Whether the switcher was last given the image id. Robolectric's ViewAnimator shadow keeps its
     * own displayed index, so ImageSwitcher puts each image into its second child.
     */
    private static boolean showsImage(ImageSwitcher switcher, int id) {
        // Child 1 is read, as the Javadoc explains. The cast fails if that child holds anything
        // but a BitmapDrawable.
        final Bitmap shown = ((BitmapDrawable) ((ImageView) switcher.getChildAt(1)).getDrawable()).getBitmap();
        // sameAs compares size and pixels, so the resource is decoded with the switcher's own
        // resources to get the same density.
        return shown.sameAs(BitmapFactory.decodeResource(switcher.getResources(), id));
    }

    /** How many global layout listeners the window's view tree holds. */
    private static int layoutListeners(View root) {
        // This reads a private framework field by name. A null list means no listener was ever
        // added and counts as 0; otherwise its size() is called.
        final Object listeners = ReflectionHelpers.getField(root.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    @After
    public void close() {
        // Closing after each test means the next test never finds an activity, dialog or source
        // left from this one.
        Start.close();
    }

    @Test
    public void helpShowsATipWithAnArrowOverEachShownControlAndPausesTheSessionUntilClosed() throws Exception {
        // The session starts by itself, so after one second the button already reads "Stop
        // analysis".
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(1000);
        assertEquals("Stop analysis", startStop(activity).getContentDescription());
        // The count is taken before help opens, so it can be compared once help has closed twice.
        final int listeners = layoutListeners(activity.getWindow().getDecorView());

        selectMenuItem(activity, R.id.menu_item_help);
        // Three seconds gives the overlay time to lay out its tips and draw its arrows.
        Start.run(3000);
        final List<String> texts = texts(activity);
        // containsAll ignores other texts on screen. The message argument prints every shown text
        // when one tip is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Start / stop", "Lock the view", "Log / linear frequency scale",
                "Screenshot (long press for a timer)", "Waterfall: the spectrum over time", "Waterfall colours",
                "Waveform: tap to change the time span", "Drag to scroll, pinch to zoom, double-tap to zoom in")));
        // The zoom-out button shows only when zoomed: no tip for it.
        assertFalse(texts.contains("Zoom out"));
        // Opening help paused the running session.
        assertEquals("Start analysis", startStop(activity).getContentDescription());
        // The controls with a tip are kept from fading out.
        assertEquals(1f, startStop(activity).getAlpha(), 0);
        // The whole window is drawn into an ARGB bitmap, so the arrows can be found by their
        // colour.
        final View root = activity.getWindow().getDecorView();
        final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int arrowPixels = 0;
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (screen.getPixel(x, y) == Color.rgb(180, 40, 50)) arrowPixels++;
        assertTrue("arrow pixels: " + arrowPixels, arrowPixels > 1000);

        // The first shown ImageButton that has no id is taken as the overlay's close button. get()
        // throws if there is none.
        shown(root, ImageButton.class, new ArrayList<>()).stream().filter(b -> b.getId() == View.NO_ID).findFirst().get().performClick();
        Start.run(1500);
        assertFalse(texts(activity).contains("Start / stop"));
        // Closing help resumed the session it had paused.
        assertEquals("Stop analysis", startStop(activity).getContentDescription());

        // Help over a stopped analysis leaves it stopped.
        startStop(activity).performClick();
        // The stop is confirmed before help opens, so the next check shows that help did not start
        // anything.
        Start.run(600);
        assertEquals("Start analysis", startStop(activity).getContentDescription());
        selectMenuItem(activity, R.id.menu_item_help);
        Start.run(600);
        // The overlay is closed the same way as before.
        shown(root, ImageButton.class, new ArrayList<>()).stream().filter(b -> b.getId() == View.NO_ID).findFirst().get().performClick();
        Start.run(1500);
        assertEquals("Start analysis", startStop(activity).getContentDescription());
        // Closed help leaves nothing behind in the window.
        assertEquals(listeners, layoutListeners(root));
    }

    @Test
    public void afterAnUpdateTheNewFeatureTipsShowInTurnThenThePermissionIsAskedAndTheVersionStored() throws Exception {
        // As the older version recorded its launches.
        versionPrefs().edit().putInt("VersionManager.version", 1_09_00_00).putInt("VersionManager.app_count", 5).commit();
        // The stored version is lower than the value written after this launch, and a launch count
        // is set, so this launch is treated as an update.
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(500);
        // The first tip is a view in the window, not an AlertDialog, so it is found among the
        // shown texts.
        assertTrue(texts(activity).contains("New: lock the view with this button, so a touch does not move it."));
        // The microphone is not asked for while tips are still pending.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The in-window tip is dismissed by tapping its button labelled "OK".
        shown(activity.getWindow().getDecorView(), Button.class, new ArrayList<>()).stream()
                .filter(b -> b.getText().toString().equals("OK")).findFirst().get().performClick();
        Start.run(1500);

        // Each remaining tip is an AlertDialog that appears only after the one before it is
        // answered, so every answer is followed by a short run.
        AlertDialog dialog = answerTip("New: the waveform view shows the sound as it comes in.");
        // The checkbox of this tip is clicked once. At the end the waveform settings are off and
        // the waterfall ones, whose tip is answered without touching anything, are on.
        dialog.findViewById(R.id.enableNowCheckbox).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(300);
        dialog = answerTip("New: drag the bars between the views to resize them.");
        // The resize tip has no such checkbox.
        assertNull(dialog.findViewById(R.id.enableNowCheckbox));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(300);
        dialog = answerTip("New: the waterfall view shows the spectrum over time.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(300);

        // The permission is requested only after the last tip. The stored version is then the same
        // value a first launch stores in the next test.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1120201, versionPrefs().getInt("VersionManager.version", 0));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean("waveform_view", true));
        assertFalse(prefs.getBoolean("waveform_view_landscape", true));
        assertTrue(prefs.getBoolean("waterfall_view", false));
        assertTrue(prefs.getBoolean("waterfall_view_landscape", false));
    }

    @Test
    public void noTipOnTheFirstLaunchAndOnlyTipsNewerThanTheStoredVersionAfterAnUpdate() throws Exception {
        // Robolectric gives each test fresh preferences, so no version is stored and this counts
        // as a first launch.
        MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // On a first launch the microphone is asked for at once and the current version is stored.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1120201, versionPrefs().getInt("VersionManager.version", 0));
        Start.close();

        // This value is above the one the update test starts from and below the current one, so
        // only some tips are newer than it.
        versionPrefs().edit().putInt("VersionManager.version", 1_11_00_00).commit();
        activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        // The lock tip is not newer than the stored value, so it is skipped, while the resize tip
        // is shown.
        assertFalse(texts(activity).contains("New: lock the view with this button, so a touch does not move it."));
        answerTip("New: drag the bars between the views to resize them.");
        // While a tip shows, the permission is not yet asked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aboutShowsTheNameVersionAndUpgradeLinkAndUpClosesIt() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        // Earlier started intents are cleared, so the next read returns the one the menu item
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        selectMenuItem(activity, R.id.menu_item_about);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric does not launch activities from intents, so the about screen is built by
        // hand from the captured intent.
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        Start.run(200);
        final List<String> texts = texts(about);
        // The name, the version line and the upgrade address must all be shown.
        assertTrue(texts.toString(), texts.containsAll(List.of("About", "Sound Analyzer", "Version 1.12.2 (free edition)", UPGRADE_URL)));
        // The toolbar's home (up) item finishes the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void theUpgradeDialogShowsTheItemAndSeeDetailOpensTheUpgradePage() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        // In the free edition this toggle opens the upgrade dialog instead of changing the colour
        // map.
        activity.findViewById(R.id.waterfallColorMapToggleButton).performClick();
        // The dialog is an AppCompat one, so it comes from ShadowDialog and its title from the
        // AppCompat title id.
        final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Waterfall colour map", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("This feature is in the full edition. Upgrade to use it.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("See detail", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The list is cleared so the next read returns the intent started by "See detail".
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(100);
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UPGRADE_URL, intent.getDataString());
    }

    @Test
    public void withNoAppForTheUpgradePageAToastSaysSo() throws Exception {
        final MainActivity activity = Start.launch(ToneSource.sine(1000, 0.5));
        Start.run(300);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. The app must turn that into the toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // Peak hold is a full-edition item, so it opens the same upgrade dialog.
        selectMenuItem(activity, R.id.menu_item_peak_hold);
        final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Peak hold", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(100);
        assertEquals("No app was found to open this.", ShadowToast.getTextOfLatestToast());

        // The reset makes the next check see only a toast raised by the banner click.
        ShadowToast.reset();
        // A click on the banner also opens the upgrade page and hits the same missing-app case.
        activity.findViewById(R.id.selfAdContainer).performClick();
        Start.run(100);
        assertEquals("No app was found to open this.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheFailedAdLoadTheUpgradeBannerRotatesEvery10sOpensTheUpgradePageAndStopsOnPauseUntilResume() throws Exception {
        // The activity is set up directly, not through Start, so its own controller must tear it
        // down at the end.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        Start.run(300);
        final View banner = activity.findViewById(R.id.selfAdContainer);
        final ImageSwitcher base = activity.findViewById(R.id.selfAdBaseSwitcher);
        final ImageSwitcher lang = activity.findViewById(R.id.selfAdLangSwitcher);
        // Before any rotation the banner is shown with the green base and the English text layer.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(showsImage(base, R.drawable.upgrade_base_green));
        assertTrue(showsImage(lang, R.drawable.upgrade_lang_en));
        // After 6 s the base has not changed yet. After 12 s it has turned blue while the text
        // layer stayed, which fits a rotation between those two times.
        Start.run(6000);
        assertTrue(showsImage(base, R.drawable.upgrade_base_green));
        Start.run(6000);
        assertTrue(showsImage(base, R.drawable.upgrade_base_blue));
        assertTrue(showsImage(lang, R.drawable.upgrade_lang_en));

        shadowOf(activity).clearNextStartedActivities();
        // Clicking the banner opens the upgrade page with ACTION_VIEW.
        banner.performClick();
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UPGRADE_URL, intent.getDataString());

        controller.pause();
        // Pausing hides the banner but keeps its space (INVISIBLE). It is visible again 300 ms
        // after the resume.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        controller.resume();
        Start.run(300);
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause().stop().destroy();
    }
}
