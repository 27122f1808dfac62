/*
 * Wraps the Google Mobile Ads SDK behind static methods for one banner, one cached interstitial
 * and one cached rewarded ad. The fields are shared static state: the last host activity, a global
 * disabled flag and at most one loaded ad of each full-screen kind. init starts the SDK and
 * preloads, wrapWithBanner overlays the banner on the game view, and the show methods hand out the
 * cached ad, clear the cache and reload it once the ad closes. Ad work and callbacks are posted to
 * the main-thread handler.
 */
package com.zentavel.frontlinemath;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class AgsAdMobHelper {

    private static final String TAG = "AgsAdMob";

    public static final String APP_ID           = "ca-app-pub-0000000000000000~0000000000";
    /**
     * Ad unit ids passed to the banner and to the interstitial and rewarded loads below.
     */
    public static final String BANNER_UNIT_ID   = "ca-app-pub-0000000000000000/0000000001";
    public static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    public static final String REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";

    /**
     * Each of these holds at most one loaded ad and is null while nothing is ready; the show
     * methods clear it before showing so one ad is never shown twice.
     */
    private static volatile InterstitialAd interstitialAd;
    private static volatile RewardedAd rewardedAd;
    private static volatile AdView bannerView;
    private static volatile boolean initialized;
    private static volatile boolean adsDisabled;
    /**
     * Fallback activity for the show methods when the caller passes null; onDestroy clears it.
     */
    private static volatile Activity hostActivity;
    /**
     * Bound to the main looper, so every posted runnable, including caller callbacks, runs on the
     * UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AgsAdMobHelper() {}

    /**
     * Each call updates the host activity and disabled flag, but the SDK is started only on the
     * first call; later calls just top up the ad caches.
     */
    public static void init(Activity activity, boolean disabled) {
        hostActivity = activity;
        adsDisabled = disabled;
        if (initialized) {
            if (!adsDisabled) { preloadInterstitial(activity); preloadRewarded(activity); }
            return;
        }
        initialized = true;
        try {
            MobileAds.initialize(activity, (InitializationStatus s) -> {
                Log.i(TAG, "AdMob SDK initialized for Frontline Math");
                // The disabled flag is read when the runnable runs, so a setAdsDisabled call made
                // while the SDK starts still stops the preload.
                mainHandler.post(() -> {
                    if (!adsDisabled) { preloadInterstitial(activity); preloadRewarded(activity); }
                });
            });
        } catch (Throwable t) { Log.w(TAG, "AdMob init error: " + t.getMessage()); }
    }

    /**
     * The game view fills the wrapper and the banner is laid over its bottom centre; when disabled
     * is true no banner is made and only the plain wrapper is returned.
     */
    public static FrameLayout wrapWithBanner(Activity activity, View gameView, boolean disabled) {
        hostActivity = activity; adsDisabled = disabled;
        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.addView(gameView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (!disabled) {
            try {
                AdView banner = new AdView(activity);
                banner.setAdSize(AdSize.BANNER);
                banner.setAdUnitId(BANNER_UNIT_ID);
                wrapper.addView(banner, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL));
                banner.loadAd(new AdRequest.Builder().build());
                bannerView = banner;
            } catch (Throwable t) { Log.w(TAG, "Banner load error: " + t.getMessage()); }
        }
        return wrapper;
    }

    /**
     * The flag changes at once, but the view update is posted because the banner may only be
     * touched on the UI thread.
     */
    public static void setAdsDisabled(boolean disabled) {
        adsDisabled = disabled;
        mainHandler.post(() -> {
            if (bannerView != null) {
                bannerView.setVisibility(disabled ? View.GONE : View.VISIBLE);
                try { if (disabled) bannerView.pause(); else bannerView.resume(); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Resumes only while ads are enabled, so an activity resume does not bring back a banner that
     * setAdsDisabled paused.
     */
    public static void onResume() { if (bannerView != null && !adsDisabled) try { bannerView.resume(); } catch (Throwable ignored) {} }
    public static void onPause()  { if (bannerView != null) try { bannerView.pause(); } catch (Throwable ignored) {} }
    /**
     * Releases the banner and drops the activity reference; a later banner needs another
     * wrapWithBanner call.
     */
    public static void onDestroy() { if (bannerView != null) { try { bannerView.destroy(); } catch (Throwable ignored) {} bannerView = null; } hostActivity = null; }

    public static void preloadInterstitial(Context ctx) {
        // Skips the request if ads are off, an ad is already cached or there is no context; the
        // application context keeps the load from holding the activity.
        if (adsDisabled || interstitialAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                InterstitialAd.load(ctx.getApplicationContext(), INTERSTITIAL_UNIT_ID, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override public void onAdLoaded(InterstitialAd ad) { interstitialAd = ad; Log.i(TAG, "Interstitial ready"); }
                        @Override public void onAdFailedToLoad(LoadAdError err) { interstitialAd = null; Log.w(TAG, "Interstitial failed: " + err.getMessage()); }
                    });
            } catch (Throwable t) { Log.w(TAG, "Interstitial preload err: " + t.getMessage()); }
        });
    }

    /**
     * Unlike the interstitial, this ignores adsDisabled, so rewarded videos still load and show
     * when ads are disabled.
     */
    public static void preloadRewarded(Context ctx) {
        if (rewardedAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                RewardedAd.load(ctx.getApplicationContext(), REWARDED_UNIT_ID, new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override public void onAdLoaded(RewardedAd ad) { rewardedAd = ad; Log.i(TAG, "Rewarded ad ready"); }
                        @Override public void onAdFailedToLoad(LoadAdError err) { rewardedAd = null; Log.w(TAG, "Rewarded failed: " + err.getMessage()); }
                    });
            } catch (Throwable t) { Log.w(TAG, "Rewarded preload err: " + t.getMessage()); }
        });
    }

    /**
     * Returns true only if a cached ad was taken and its show was posted; in every other case
     * onDone is still posted, so callers can always continue in onDone.
     */
    public static boolean showInterstitial(Activity activity, Runnable onDone) {
        if (activity == null) activity = hostActivity;
        if (adsDisabled || activity == null) { if (onDone != null) mainHandler.post(onDone); return false; }
        InterstitialAd ad = interstitialAd;
        if (ad == null) { preloadInterstitial(activity); if (onDone != null) mainHandler.post(onDone); return false; }
        // Clearing the cache first lets preloadInterstitial fetch a new ad while this one is on
        // screen.
        interstitialAd = null;
        final Activity target = activity;
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                // onDone runs whether the ad was closed or failed to show, and a new ad is
                // requested in both cases.
                @Override public void onAdDismissedFullScreenContent() { preloadInterstitial(target); if (onDone != null) onDone.run(); }
                @Override public void onAdFailedToShowFullScreenContent(AdError err) { preloadInterstitial(target); if (onDone != null) onDone.run(); }
            });
            ad.show(target);
        });
        return true;
    }

    /**
     * onEarned runs when the reward is granted; onNotReady runs if no activity or ad is available,
     * if the ad fails to show, or if it is closed before a reward.
     */
    public static boolean showRewarded(Activity activity, Runnable onEarned, Runnable onNotReady) {
        if (activity == null) activity = hostActivity;
        if (activity == null) { if (onNotReady != null) mainHandler.post(onNotReady); return false; }
        final Activity target = activity;
        RewardedAd ad = rewardedAd;
        if (ad == null) {
            preloadRewarded(activity);
            // With no cached ad a load is started and the player is told to retry; the call
            // returns false.
            mainHandler.post(() -> { Toast.makeText(target, "Loading video ad, please try again in a moment...", Toast.LENGTH_SHORT).show(); if (onNotReady != null) onNotReady.run(); });
            return false;
        }
        rewardedAd = null;
        // A one-element array so the reward listener can set a flag that the dismissal callback
        // later reads.
        final boolean[] earned = {false};
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                // If the reward was earned before closing, earned[0] is true and onNotReady is
                // skipped, so only one of the two callbacks fires.
                @Override public void onAdDismissedFullScreenContent() { preloadRewarded(target); if (!earned[0] && onNotReady != null) onNotReady.run(); }
                @Override public void onAdFailedToShowFullScreenContent(AdError err) { preloadRewarded(target); if (onNotReady != null) onNotReady.run(); }
            });
            ad.show(target, new OnUserEarnedRewardListener() {
                @Override public void onUserEarnedReward(RewardItem reward) { earned[0] = true; if (onEarned != null) onEarned.run(); }
            });
        });
        return true;
    }
}
