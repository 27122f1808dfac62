/*
 * Tracks ad-removal status, how many stages have passed since the last interstitial, and
 * rewarded-ad views per local day, and persists all of it to SharedPreferences. The constructor
 * restores that state, and every method that changes it writes it back through saveState. Purchase
 * dialogs report results through PurchaseCallback and do not hold a wallet. The caller applies the
 * coin change the callback reports: a positive amount to credit, or a negative amount to deduct.
 * Ad cadence, caps and prices come from the GameConfig given to the constructor.
 */
package com.zentavel.frontlinemath;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * FREE ADS flow:
 * - Interstitial every {@link GameConfig#interstitialEveryLevels} stages — skipped if ads removed.
 * - Rewarded ads capped per day by {@link GameConfig#rewardedAdDailyCap}.
 * - IAP: {@value #SKU_NO_ADS} removes all ads forever.
 * - IAP coin packs credit AGS + Starter Commander Kit.
 */
public class MonetizationManager {
    /**
     * Shown to the user as the SKU line in the no-ads dialog text.
     */
    public static final String SKU_NO_ADS = "com.zentavel.frontlinemath.no_ads_forever";

    /**
     * Immutable description of a purchasable coin offer. priceLabel is display text and priceCents
     * holds the same price in cents. badge may be an empty string when the pack has no tag.
     */
    public static class CoinPack {
        public final String sku;
        public final String title;
        public final String subtitle;
        public final int agcAmount;
        public final String priceLabel;
        public final String badge;
        public final int priceCents;

        public CoinPack(String sku, String title, String subtitle, int agcAmount, String priceLabel, String badge, int priceCents) {
            this.sku = sku;
            this.title = title;
            this.subtitle = subtitle;
            this.agcAmount = agcAmount;
            this.priceLabel = priceLabel;
            this.badge = badge;
            this.priceCents = priceCents;
        }
    }

    public static final CoinPack STARTER_BUNDLE = new CoinPack(
            "com.zentavel.frontlinemath.starter_199",
            "STARTER COMMANDER KIT",
            "450 AGS + 3x Power Boost (75% OFF)",
            450,
            "$1.99",
            "LIMITED 75% OFF",
            199
    );

    /**
     * showCoinPackDialog shows a pack's title, price label, sku and agcAmount, and passes only
     * agcAmount to the callback.
     */
    public static final CoinPack[] COIN_PACKS = {
            new CoinPack("com.zentavel.frontlinemath.agc_100", "SCOUT POUCH", "100 AGS - Revives & Upgrades", 100, "$0.99", "", 99),
            new CoinPack("com.zentavel.frontlinemath.agc_520", "SQUAD CRATE", "520 AGS (+20% Bonus)", 520, "$4.99", "POPULAR", 499),
            new CoinPack("com.zentavel.frontlinemath.agc_1150", "MINIGUN VAULT", "1,150 AGS (+35% Bonus)", 1150, "$9.99", "BEST VALUE", 999),
            new CoinPack("com.zentavel.frontlinemath.agc_2600", "COMMAND BUNDLE", "2,600 AGS (+50% Bonus)", 2600, "$19.99", "PRO PASS", 1999)
    };

    /**
     * getRotatingBannerHeadline cycles through these in order.
     */
    private static final String[] BANNER_HEADLINES = {
            "SPONSORED · Shoot Red Math Gates (-3) to flip them Blue (+2)!",
            "GOOGLE ADMOB · Break 400 HP Barrels for Heavy Minigun & Air Strike",
            "SPONSORED · Go Ad-Free Forever ($8.99 or 1,200 AGS)",
            "GOOGLE ADMOB · 30 3D Highway Stages + Infinite Procedural Ops!"
    };

    /**
     * coins is positive for a credit and negative for a coin spend; noAdsUnlocked is true only
     * from the no-ads dialog.
     */
    public interface PurchaseCallback {
        void onCoinsGranted(int coins, boolean noAdsUnlocked);
    }

    private final SharedPreferences prefs;
    private final GameConfig config;
    private boolean adsRemoved;
    /**
     * Counts stages since the last interstitial. recordStageAndCheckInterstitial resets it to 0
     * when one is due.
     */
    private int stagesSinceAd;
    /**
     * Local day key that rewardedToday belongs to. When it differs from today, the count is stale
     * and is reset.
     */
    private String lastRewardDay;
    private int rewardedToday;

    /**
     * A null config falls back to a default GameConfig. When no day is stored, the default of
     * today makes the stored count, or 0, be read. When the stored day is older, the count resets
     * in memory and is written only at the next saveState.
     */
    public MonetizationManager(SharedPreferences prefs, GameConfig config) {
        this.prefs = prefs;
        this.config = config != null ? config : new GameConfig();
        this.adsRemoved = prefs.getBoolean("iap_ads_removed", false);
        AgsAdMobHelper.setAdsDisabled(adsRemoved);
        this.stagesSinceAd = prefs.getInt("ads_stages_counter", 0);
        String today = dayKey();
        this.lastRewardDay = prefs.getString("ads_reward_day", today);
        if (!today.equals(lastRewardDay)) {
            this.rewardedToday = 0;
            this.lastRewardDay = today;
        } else {
            this.rewardedToday = prefs.getInt("ads_rewarded_today", 0);
        }
    }

    /**
     * Offset 0 asks RetentionEngine for the current local day.
     */
    private String dayKey() {
        return RetentionEngine.localDayKey(0);
    }

    /**
     * Writes all four state fields together, so a partial update cannot leave the day and count
     * out of step; apply commits asynchronously.
     */
    private void saveState() {
        prefs.edit()
                .putBoolean("iap_ads_removed", adsRemoved)
                .putInt("ads_stages_counter", stagesSinceAd)
                .putInt("ads_rewarded_today", rewardedToday)
                .putString("ads_reward_day", lastRewardDay)
                .apply();
    }

    public boolean areAdsRemoved() { return adsRemoved; }

    public void unlockRemoveAds() {
        adsRemoved = true;
        AgsAdMobHelper.setAdsDisabled(true);
        saveState();
    }

    public int getInterstitialEveryLevels() { return config.interstitialEveryLevels; }

    public int getRewardedAdCoins() { return config.rewardedAdCoins; }

    public int getRewardedDailyCap() { return config.rewardedAdDailyCap; }

    public float getInterstitialDuration() { return config.interstitialDurationSeconds; }

    public String getNoAdsPriceLabel() { return config.removeAdsPriceLabel; }

    public int getRemoveAdsCoinsCost() { return config.removeAdsCoinsCost; }

    public int getNoAdsBonusAgc() { return config.removeAdsBonusCoins; }

    /**
     * 999 stands for "never" when ads are removed. max(1) keeps a zero or negative config value
     * from dividing by zero. Example: every=3 and stagesSinceAd=1 gives rem 1, so 2 stages remain;
     * stagesSinceAd=0 gives 3.
     */
    public int getStagesUntilNextInterstitial() {
        if (adsRemoved) return 999;
        int every = Math.max(1, config.interstitialEveryLevels);
        int rem = stagesSinceAd % every;
        return rem == 0 ? every : every - rem;
    }

    /** Record a stage; returns true if interstitial should show (every N stages). */
    public boolean recordStageAndCheckInterstitial() {
        // With ads removed the counter is left untouched and nothing is saved.
        if (adsRemoved) return false;
        int every = Math.max(1, config.interstitialEveryLevels);
        stagesSinceAd++;
        // Using >= rather than == means a stored counter above a lowered config value still
        // triggers on the next stage. Example: every=3 returns false, false, then true on the
        // third call and resets to 0.
        boolean show = stagesSinceAd >= every;
        if (show) stagesSinceAd = 0;
        saveState();
        return show;
    }

    /**
     * Rolls the day over lazily here as well, so the cap refreshes without a restart. Example: cap
     * 3 with 5 recorded gives max(0, -2) = 0.
     */
    public int getRemainingRewardedToday() {
        String today = dayKey();
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
            saveState();
        }
        return Math.max(0, config.rewardedAdDailyCap - rewardedToday);
    }

    /**
     * The day is rolled over before incrementing, so the first view on a new day counts as 1. The
     * daily cap is not checked here; callers consult getRemainingRewardedToday first.
     */
    public void markRewardedAdWatched() {
        String today = dayKey();
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
        }
        rewardedToday++;
        saveState();
    }

    /**
     * Dividing by 6 changes the headline every 6 seconds of gameTime. Example: 13f gives 2.16,
     * truncated to 2, so index 2. Math.abs covers negative gameTime: -7f gives -1, then index 1.
     */
    public String getRotatingBannerHeadline(float gameTime) {
        int idx = (int) (gameTime / 6f) % BANNER_HEADLINES.length;
        return BANNER_HEADLINES[Math.abs(idx)];
    }

    /** NO ADS pricing dialog (IAP + coins). */
    public void showNoAdsPurchaseDialog(final Context ctx, final int currentWalletCoins, final PurchaseCallback cb) {
        if (adsRemoved) {
            Toast.makeText(ctx, "No-Ads Forever Pass is already active!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Read once, so the dialog text and both click handlers use the same values.
        final int coinCost = config.removeAdsCoinsCost;
        final String priceLabel = config.removeAdsPriceLabel;
        final int bonus = config.removeAdsBonusCoins;

        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle("REMOVE ADS FOREVER");
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(48, 24, 48, 12);
        TextView tv = new TextView(ctx);
        tv.setText("Unlock Ad-Free 3D Combat Permanently:\n\n"
                + "• Removes Home Banners & " + config.interstitialEveryLevels + "-Stage Interstitials\n"
                + "• Option 1: Pay " + priceLabel + " (+" + bonus + " Bonus AGS)\n"
                + "• Option 2: Spend " + coinCost + " AGS Coins (Wallet: " + currentWalletCoins + " AGS)\n\n"
                + "SKU: " + SKU_NO_ADS);
        tv.setTextColor(Color.DKGRAY);
        ll.addView(tv);
        b.setView(ll);

        // Sets the ad-removed flag, resets the interstitial counter and saves, then reports the
        // bonus as a positive credit.
        b.setPositiveButton("Unlock " + priceLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                adsRemoved = true;
                stagesSinceAd = 0;
                saveState();
                Toast.makeText(ctx, "NO ADS Activated! +" + bonus + " AGS credited!", Toast.LENGTH_LONG).show();
                if (cb != null) cb.onCoinsGranted(bonus, true);
            }
        });
        b.setNeutralButton("Use " + coinCost + " AGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Compares against the wallet value captured when the dialog was built, not a
                // fresh balance. Example: cost 1200 and wallet 900 shows "Need 300 more AGS!".
                if (currentWalletCoins < coinCost) {
                    Toast.makeText(ctx, "Need " + (coinCost - currentWalletCoins) + " more AGS!", Toast.LENGTH_SHORT).show();
                    return;
                }
                adsRemoved = true;
                stagesSinceAd = 0;
                saveState();
                Toast.makeText(ctx, "NO ADS unlocked with " + coinCost + " AGS!", Toast.LENGTH_LONG).show();
                // The negative amount tells the caller to deduct the cost from its wallet.
                if (cb != null) cb.onCoinsGranted(-coinCost, true);
            }
        });
        // A null listener makes Cancel just dismiss the dialog.
        b.setNegativeButton("Cancel", null);
        b.show();
    }

    /**
     * Nothing is persisted here. Confirming only shows a toast and reports pack.agcAmount with
     * noAdsUnlocked false.
     */
    public void showCoinPackDialog(final Context ctx, final CoinPack pack, final PurchaseCallback cb) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(pack.title + " (" + pack.priceLabel + ")");
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(48, 24, 48, 12);
        TextView tv = new TextView(ctx);
        tv.setText("Credits +" + pack.agcAmount + " AGS to your Frontline Math Wallet.\n\n"
                + "SKU: " + pack.sku);
        tv.setTextColor(Color.DKGRAY);
        ll.addView(tv);
        b.setView(ll);
        b.setPositiveButton("Buy " + pack.priceLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                Toast.makeText(ctx, "+" + pack.agcAmount + " AGS credited!", Toast.LENGTH_LONG).show();
                if (cb != null) cb.onCoinsGranted(pack.agcAmount, false);
            }
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }
}
