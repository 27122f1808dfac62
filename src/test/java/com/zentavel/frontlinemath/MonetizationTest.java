package com.zentavel.frontlinemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Ads (banner, paced interstitials, rewarded) and the no-ads and coin-pack purchases. */
@RunWith(RobolectricTestRunner.class)
public class MonetizationTest {
    private Activity activity;
    private GameWorld world;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        world = new GameWorld(activity, null);
        AgsAdMobHelper.init(activity, false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long logged(String msg) {
        return ShadowLog.getLogsForTag("AgsAdMob").stream().filter(l -> l.msg.equals(msg)).count();
    }

    private void winStage() {
        world.startStage(1);
        world.stage.zombies.clear();
        world.playerZ = world.stage.totalLength - 17.9f;
        world.stepSimulation(1f / 30f);
        assertEquals(GameWorld.SCREEN_VICTORY, world.screen);
    }

    @Test
    public void bannerIsLaidOverTheGameUnlessAdsAreRemoved() {
        View game = new View(activity);
        FrameLayout wrapped = AgsAdMobHelper.wrapWithBanner(activity, game, false);
        assertEquals(2, wrapped.getChildCount());
        assertEquals(game, wrapped.getChildAt(0));
        assertTrue(wrapped.getChildAt(1) instanceof AdView);
        assertEquals(1, AgsAdMobHelper.wrapWithBanner(activity, new View(activity), true).getChildCount());
    }

    @Test
    public void interstitialShowsEveryThirdStageThroughNavigateWithAdBreak() {
        long loads = logged("Interstitial ready");
        for (int stage = 1; stage <= 2; stage++) {
            winStage();
            assertFalse(world.pendingInterstitial);
            world.navigateWithAdBreak(GameWorld.SCREEN_HOME);
            assertEquals(GameWorld.SCREEN_HOME, world.screen);
        }
        assertEquals(1, world.monetization.getStagesUntilNextInterstitial());
        winStage();
        assertTrue(world.pendingInterstitial);
        world.navigateWithAdBreak(GameWorld.SCREEN_HOME);
        // The screen changes once the ad is dismissed; a fresh ad is then loaded.
        assertEquals(GameWorld.SCREEN_VICTORY, world.screen);
        assertFalse(world.pendingInterstitial);
        idle();
        assertEquals(GameWorld.SCREEN_HOME, world.screen);
        assertEquals(loads + 1, logged("Interstitial ready"));
        assertEquals(3, world.monetization.getStagesUntilNextInterstitial());

        world.monetization.unlockRemoveAds();
        assertFalse(world.monetization.recordStageAndCheckInterstitial());
        assertEquals(999, world.monetization.getStagesUntilNextInterstitial());
    }

    @Test
    public void rewardedAdEarnsOnceAndReportsWhenNoneIsReady() {
        int[] earned = {0};
        int[] notReady = {0};
        assertTrue(AgsAdMobHelper.showRewarded(activity, () -> earned[0]++, () -> notReady[0]++));
        // The slot is empty until the next load lands.
        assertFalse(AgsAdMobHelper.showRewarded(activity, () -> earned[0]++, () -> notReady[0]++));
        idle();
        assertEquals(1, earned[0]);
        assertEquals(1, notReady[0]);
        assertEquals("Loading video ad, please try again in a moment...", ShadowToast.getTextOfLatestToast());

        AgsAdMobHelper.onDestroy();
        assertFalse(AgsAdMobHelper.showRewarded(null, () -> earned[0]++, () -> notReady[0]++));
        idle();
        assertEquals(2, notReady[0]);
    }

    @Test
    public void noAdsPassIsBoughtWithMoneyOrCoins() {
        FrameLayout wrapped = AgsAdMobHelper.wrapWithBanner(activity, new View(activity), false);
        int[] granted = {0};
        MonetizationManager.PurchaseCallback cb = (coins, noAds) -> {
            assertTrue(noAds);
            granted[0] = coins;
            world.onNoAdsPurchased(coins);
        };
        // 120 coins are short of the 1200 the pass costs.
        world.monetization.showNoAdsPurchaseDialog(activity, world.walletCoins, cb);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Need 1080 more AGS!", ShadowToast.getTextOfLatestToast());
        assertFalse(world.monetization.areAdsRemoved());

        world.monetization.showNoAdsPurchaseDialog(activity, world.walletCoins, cb);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, granted[0]);
        assertEquals(420, world.walletCoins);
        assertTrue(world.monetization.areAdsRemoved());
        assertEquals(View.GONE, wrapped.getChildAt(1).getVisibility());
        assertTrue(new MonetizationManager(world.prefs, null).areAdsRemoved());

        ShadowAlertDialog.reset();
        world.monetization.showNoAdsPurchaseDialog(activity, world.walletCoins, cb);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No-Ads Forever Pass is already active!", ShadowToast.getTextOfLatestToast());

        MonetizationManager other = new MonetizationManager(activity.getSharedPreferences("other", 0), world.config);
        other.showNoAdsPurchaseDialog(activity, 1500, (coins, noAds) -> granted[0] = coins);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-1200, granted[0]);
        assertTrue(other.areAdsRemoved());
    }

    @Test
    public void coinPackCreditsItsCoins() {
        MonetizationManager.CoinPack pack = MonetizationManager.COIN_PACKS[1];
        int[] got = {0, 0};
        world.monetization.showCoinPackDialog(activity, pack, (coins, noAds) -> {
            got[0] = coins;
            got[1] = noAds ? 1 : 0;
        });
        assertEquals("SQUAD CRATE ($4.99)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(520, got[0]);
        assertEquals(0, got[1]);
        assertEquals("+520 AGS credited!", ShadowToast.getTextOfLatestToast());
    }

    private static void click(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        idle();
    }
}
