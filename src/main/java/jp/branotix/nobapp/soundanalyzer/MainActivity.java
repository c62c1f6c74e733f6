/*
 * Shows an adaptive banner ad at the bottom of the main screen and, when the banner fails to load,
 * fills the same space with a built-in upgrade banner whose images rotate. onPostCreate starts the
 * ads SDK, builds SelfAdHelper, adds the AdView to its container, sizes both and requests an ad.
 * The ad listener sets adFailedToLoad and starts or stops the fallback rotation, and the pause and
 * resume callbacks keep the banner and the rotation in step. SelfAdHelper's Timer ticks on its own
 * thread and posts each tick to a main-thread Handler, which swaps the images.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import jp.branotix.nobapp.soundanalyzer.free.R;

public class MainActivity extends MainActivityBase {

    private AdView adView;

    private SelfAdHelper selfAdHelper;

    /**
     * Holds whether the latest load attempt failed, so resumeAd knows whether to bring the
     * fallback back after a pause.
     */
    private boolean adFailedToLoad = false;

    /**
     * Converts the usable window width to dp for an anchored adaptive banner. For example, bounds
     * 1080 px with no side insets and densityDpi 420 give density 2.625 and a width of 411 dp. The
     * branch for older versions divides widthPixels by density without subtracting insets.
     */
    private AdSize computeAdSize() {
        AdSize adSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            WindowInsets insets = metrics.getWindowInsets();
            Insets csInsets = InsetsHelper.insetsIgnoringVisibility(insets, WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // Only the left and right insets matter, since the banner width is horizontal.
            int inset = csInsets.left + csInsets.right;
            Rect bounds = metrics.getBounds();
            float density = getResources().getConfiguration().densityDpi / 160f;
            // The cast truncates, so the width is rounded down to whole dp.
            int width = (int)((bounds.width() - inset) / density);
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
        }
        else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float widthPixels = outMetrics.widthPixels;
            int width = (int)(widthPixels / density);
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width);
        }
        return adSize;
    }

    /**
     * Needs both adView and selfAdHelper to exist. The fallback container takes the banner's pixel
     * height so the two occupy the same slot.
     */
    private void updateAdSize() {
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        selfAdHelper.setContainerHeight(adSize.getHeightInPixels(this));
    }

    private void loadAd() {
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    /**
     * Stopping the rotation also hides the fallback container, so nothing ticks while the activity
     * is paused or an ad is open.
     */
    private void pauseAd() {
        selfAdHelper.stopRotation();
        adView.pause();
    }

    private void resumeAd() {
        adView.resume();
        // A banner that failed to load shows the fallback again, which pauseAd stopped.
        if (adFailedToLoad) selfAdHelper.startRotation();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before the banner is destroyed, so no further ticks are scheduled
        // once the activity is gone.
        selfAdHelper.stopRotation();
        adView.destroy();
        adView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        pauseAd();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The completion callback is empty, so the ad request below does not wait for
        // initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // Created before the listener is set, because the listener callbacks use selfAdHelper.
        selfAdHelper = new SelfAdHelper(this);

        adView = new AdView(this);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Pairs with onAdOpened, so a banner paused while its ad was open is resumed when
                // the ad closes.
                resumeAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Show the built-in upgrade banner when no ad could be loaded
                adFailedToLoad = true;
                selfAdHelper.startRotation();
            }

            @Override
            public void onAdLoaded() {
                adFailedToLoad = false;
                selfAdHelper.stopRotation();
            }

            @Override
            public void onAdOpened() {
                pauseAd();
            }
        });

        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        ViewGroup viewContainer = findViewById(R.id.adViewContainer);
        viewContainer.addView(adView);

        // Draws the ad container above its sibling views.
        viewContainer.bringToFront();
        updateAdSize();

        loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAd();
    }

    @Override
    boolean isRecording() {
        return true;
    }

    /**
     * Keeps the activity only through a WeakReference. The view factory and the click listener
     * read it back with get().
     */
    private static class SelfAdHelper {

        /**
         * Both arrays must be non-empty, because startRotation reads index 0 and rotateTask
         * indexes them modulo their lengths.
         */
        private static final int[] baseImageIds = {R.drawable.upgrade_base_green, R.drawable.upgrade_base_blue};

        private static final int[] langImageIds = {R.drawable.upgrade_lang_en, R.drawable.upgrade_lang_ja};

        private final WeakReference<MainActivity> activityRef;

        private final ViewGroup container;

        private final ImageSwitcher baseSwitcher;

        private final ImageSwitcher langSwitcher;

        private Timer timer = null;

        private final Handler handler;

        SelfAdHelper(MainActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
            // Binds to the looper of the constructing thread, which here is the main thread in
            // onPostCreate, so posted ticks may touch views.
            handler = new Handler(Looper.myLooper());
            Animation animIn = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
            Animation animOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
            // Fades last 500 ms, well inside the 10-second gap between ticks.
            animIn.setDuration(500);
            animOut.setDuration(500);
            ViewSwitcher.ViewFactory factory = new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView view = new ImageView(activityRef.get()) ;
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    view.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                    return view;
                }
            };

            container = activity.findViewById(R.id.selfAdContainer);
            // Stays hidden until startRotation makes it visible.
            container.setVisibility(View.INVISIBLE);

            baseSwitcher = activity.findViewById(R.id.selfAdBaseSwitcher);
            langSwitcher = activity.findViewById(R.id.selfAdLangSwitcher);

            ImageSwitcher[] switchers = { baseSwitcher, langSwitcher };
            for (ImageSwitcher switcher : switchers) {
                switcher.setFactory(factory);
                switcher.setInAnimation(animIn);
                switcher.setOutAnimation(animOut);
            }

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the upgrade string as a URI with ACTION_VIEW. If no app can
                    // handle it, a long toast is shown instead.
                    String url = activityRef.get().getString(R.string.about_upgrade_content);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activityRef.get().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        activityRef.get().showToast(R.string.alert_message_app_not_found, Toast.LENGTH_LONG);
                    }
                }
            });
        }

        void setContainerHeight(int height) {
            // Changes the existing layout params in place, so the container must already have
            // params from its layout.
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.height = height;
            container.setLayoutParams(params);
        }

        void startRotation() {
            // The null check makes repeated failures harmless: a second failed load while rotating
            // neither starts another timer nor resets the images.
            if (timer == null) {
                container.setVisibility(View.VISIBLE);

                baseSwitcher.setImageResource(baseImageIds[0]);
                langSwitcher.setImageResource(langImageIds[0]);

                // The first tick comes 1000 ms after the start and then one every 10000 ms. The
                // TimerTask runs off the main thread, so it only hands rotateTask to the handler.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(rotateTask);
                    }
                }, 1000, 10000);
            }
        }

        void stopRotation() {
            // Calling it twice does nothing extra. A tick that was already posted may still change
            // an image, but the container stays hidden.
            if (timer != null) {
                timer.cancel();
                timer = null;
                container.setVisibility(View.INVISIBLE);
            }
        }

        // Alternately advances the base image and the language image on each tick
        private final Runnable rotateTask = new Runnable() {

            // ticks is never reset. After a stop and restart, startRotation shows index 0 of both
            // arrays, but rotation continues from the old count.
            private int ticks = 0;

            @Override
            public void run() {
                // Tick 1 (ticks=1) shows lang index 0, tick 2 shows base index 1, tick 3 shows lang
                // index 1, tick 4 shows base index 0. The two images change in turn, and each one
                // cycles with a period of four ticks.
                if (++ticks % 2 == 0) {
                    int i = (ticks / 2) % baseImageIds.length;
                    baseSwitcher.setImageResource(baseImageIds[i]);
                }
                else {
                    int i = (ticks / 2) % langImageIds.length;
                    langSwitcher.setImageResource(langImageIds[i]);
                }
            }

        };
    }
}
