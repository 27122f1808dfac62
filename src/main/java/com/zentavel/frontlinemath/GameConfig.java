/*
 * Holds the game's tuning numbers as public fields with built-in defaults. load builds one
 * instance and overlays whatever values the bundled JSON asset supplies, key by key.
 * computeStageWinCoins turns a level and a star count into the coin payout using three of these
 * fields.
 */
package com.zentavel.frontlinemath;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/** Tuning values: defaults here, overridden by assets/game_config.json when it loads. */
public class GameConfig {
    public float runSpeed = 5.5f;
    public float baseFireRate = 4f;
    public int upgradeBaseCoins = 40;
    public int reviveCoinsCost = 100;
    public int baseCoinsPerWin = 30;
    public int bonusCoinsPerStar = 10;
    /** Added once per five-level tier above the first. */
    public int tierBonusCoins = 15;
    public int maxRenderedTroopers = 24;
    public int interstitialEveryLevels = 3;
    public float interstitialDurationSeconds = 3.2f;
    public int rewardedAdCoins = 50;
    public int rewardedAdDailyCap = 5;
    public String removeAdsPriceLabel = "$8.99";
    public int removeAdsCoinsCost = 1200;
    public int removeAdsBonusCoins = 300;

    /** A missing or unreadable file keeps the defaults; a missing key keeps its default. */
    public static GameConfig load(Context ctx) {
        // Starting from a default instance means every failure below still returns a fully usable
        // object.
        GameConfig c = new GameConfig();
        // Try-with-resources closes both the scanner and the asset stream; a missing asset throws
        // into the empty catch, leaving every field at its default.
        try (InputStream is = ctx.getAssets().open("game_config.json"); Scanner sc = new Scanner(is, "UTF-8")) {
            // The \A delimiter makes next() return the whole file as one token; an empty file
            // throws there, which also falls back to the defaults.
            JSONObject j = new JSONObject(sc.useDelimiter("\\A").next());
            // Each opt call passes the current value as its fallback, so an absent key keeps its
            // default; the double results are narrowed to float.
            c.runSpeed = (float) j.optDouble("runSpeed", c.runSpeed);
            c.baseFireRate = (float) j.optDouble("baseFireRate", c.baseFireRate);
            c.upgradeBaseCoins = j.optInt("upgradeBaseCoins", c.upgradeBaseCoins);
            c.reviveCoinsCost = j.optInt("reviveCoinsCost", c.reviveCoinsCost);
            c.baseCoinsPerWin = j.optInt("baseCoinsPerWin", c.baseCoinsPerWin);
            c.bonusCoinsPerStar = j.optInt("bonusCoinsPerStar", c.bonusCoinsPerStar);
            c.tierBonusCoins = j.optInt("tierBonusCoins", c.tierBonusCoins);
            c.maxRenderedTroopers = j.optInt("maxRenderedTroopers", c.maxRenderedTroopers);
            c.interstitialEveryLevels = j.optInt("interstitialEveryLevels", c.interstitialEveryLevels);
            c.interstitialDurationSeconds = (float) j.optDouble("interstitialDurationSeconds", c.interstitialDurationSeconds);
            c.rewardedAdCoins = j.optInt("rewardedAdCoins", c.rewardedAdCoins);
            c.rewardedAdDailyCap = j.optInt("rewardedAdDailyCap", c.rewardedAdDailyCap);
            c.removeAdsPriceLabel = j.optString("removeAdsPriceLabel", c.removeAdsPriceLabel);
            c.removeAdsCoinsCost = j.optInt("removeAdsCoinsCost", c.removeAdsCoinsCost);
            c.removeAdsBonusCoins = j.optInt("removeAdsBonusCoins", c.removeAdsBonusCoins);
        } catch (Exception ignored) {
        }
        return c;
    }

    /** Base coins, plus coins per star, plus a tier bonus that grows every five levels. */
    public int computeStageWinCoins(int level, int stars) {
        // The level is clamped to at least 1 before dividing, so zero or negative levels count as
        // tier 0; levels 1 to 5 give tier 0, 6 to 10 give tier 1, and level 31 gives (31 - 1) / 5
        // = 6.
        int tier = (Math.max(1, level) - 1) / 5;
        // With the defaults, level 6 with 2 stars gives 30 + 10 * 2 + 1 * 15 = 65; stars is not
        // clamped, so the caller passes the count it wants paid.
        return baseCoinsPerWin + bonusCoinsPerStar * stars + tier * tierBonusCoins;
    }
}
