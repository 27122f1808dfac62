/*
 * Drives GameWorld frame by frame under Robolectric with a fixed 1/30 s step, recording the
 * victory and vibration callbacks as strings in events. Most tests start a stage, clear its
 * generated zombies, crates and gates, and place hand-made ones next to the squad, so each rule is
 * checked in isolation. The rules covered are victory stars and coins, revive and game over,
 * gates, crate rewards, the boss, rewarded ads within their daily cap, saved progress, stage
 * clamping, per-day retention data and config tuning. Persisted results are read back from the
 * world's preferences using today's day key.
 */
package com.zentavel.frontlinemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playing a stage through stepSimulation, rewarded ads, progress, retention and tuning. */
@RunWith(RobolectricTestRunner.class)
public class GameWorldTest {
    /**
     * Filled by the callbacks and checked right after stepping, without waiting.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Today's key, used to build the quest_ and stage_results_ preference keys checked below.
     */
    private final String today = RetentionEngine.localDayKey(0);

    private GameWorld world() {
        return new GameWorld(RuntimeEnvironment.getApplication(), new GameWorld.UiFeedback() {
            @Override public void onStageVictory(int level, int stars, int coins, int score, long ms) {
                events.add("victory " + level + " " + stars + " " + coins);
            }
            @Override public void onVibrate(int ms) { events.add("vibrate " + ms); }
        });
    }

    private static void step(GameWorld w, float seconds) {
        // Runs seconds * 30 frames of 1/30 s each; for example, step(w, 1.5f) runs 45 frames.
        for (int i = 0; i < seconds * 30; i++) w.stepSimulation(1f / 30f);
    }

    /** Starts a stage with nothing on the road but what the test adds. */
    private static GameWorld emptyRoad(GameWorld w, int level) {
        // The frontier is raised first because startStage clamps the level to unlockedStage.
        w.unlockedStage = Math.max(w.unlockedStage, level);
        w.startStage(level);
        w.stage.zombies.clear();
        w.stage.barrels.clear();
        w.stage.gates.clear();
        return w;
    }

    private static void zombieOnSquad(GameWorld w) {
        // A zombie placed half a unit ahead of the squad touches it on the very next step.
        w.stage.zombies.add(new StageEngine.ZombieUnit(w.playerX, w.playerZ + 0.5f, 500, 0f, false, false));
        w.stepSimulation(1f / 30f);
    }

    @Test
    public void stageOneIsPlayedToVictory() {
        GameWorld w = world();
        int wallet = w.walletCoins;
        w.startStage(1);
        // Capped at 3000 frames, 100 s of game time, so a stuck run fails instead of hanging.
        for (int i = 0; i < 3000 && w.screen == GameWorld.SCREEN_PLAYING; i++) {
            w.targetPlayerX = -1.9f;
            w.stepSimulation(1f / 30f);
        }
        assertEquals(GameWorld.SCREEN_VICTORY, w.screen);
        int stars = w.lastEarnedStars;
        // The expected payout is derived from the stars actually earned, using the same config
        // formula.
        int coins = w.config.computeStageWinCoins(1, stars);
        assertEquals(coins, w.lastEarnedCoins);
        assertEquals(wallet + coins, w.walletCoins);
        assertEquals(stars, w.getStageStars(1));
        // Winning stage 1 opens stage 2 and moves the home cursor to it.
        assertEquals(2, w.unlockedStage);
        assertEquals(2, w.homeStageCursor);
        assertEquals(w.runScore, w.highScore);
        assertTrue(events.contains("victory 1 " + stars + " " + coins));
        // Retention: crates broken, the boss killed and the won stage recorded for today.
        assertTrue(w.prefs.getInt("quest_1_" + today, 0) > 0);
        assertEquals(1, w.prefs.getInt("quest_2_" + today, 0));
        assertTrue(w.prefs.getString("stage_results_" + today, "").contains("\"level\":1,\"won\":true"));
    }

    @Test
    public void victoryRulesForStarsCoinsAndUnlock() {
        GameWorld w = world();
        // Pairs of squad size and expected stars: 12 soldiers earn 3 stars, 5 earn 2 and 4 earn 1.
        int[][] squadStars = {{12, 3}, {5, 2}, {4, 1}};
        for (int[] c : squadStars) {
            emptyRoad(w, 6);
            w.squadCount = c[0];
            // The squad is placed just short of the finish, so a few frames carry it over.
            w.playerZ = w.stage.totalLength - 17.9f;
            step(w, 0.1f);
            assertEquals(GameWorld.SCREEN_VICTORY, w.screen);
            assertEquals(c[1], w.lastEarnedStars);
            // Level 6 is the first level of tier 1, so exactly one tier bonus is paid.
            assertEquals(w.config.tierBonusCoins, w.lastTierBonusCoins);
        }
        // Replaying keeps the best stars, and an earlier stage does not move the frontier.
        assertEquals(3, w.getStageStars(6));
        assertEquals(7, w.unlockedStage);
        emptyRoad(w, 2);
        w.playerZ = w.stage.totalLength - 17.9f;
        step(w, 0.1f);
        assertEquals(7, w.unlockedStage);
        // Winning stage 2 moves the cursor to 3 even though the frontier stays at 7.
        assertEquals(3, w.homeStageCursor);
        // A living boss holds the victory back.
        emptyRoad(w, 1);
        w.stage.zombies.add(new StageEngine.ZombieUnit(0f, w.stage.totalLength, 100000, 0f, false, true));
        w.playerZ = w.stage.totalLength - 17.9f;
        step(w, 0.5f);
        // Half a second past the finish, the screen is still PLAYING.
        assertEquals(GameWorld.SCREEN_PLAYING, w.screen);
    }

    @Test
    public void wipeoutOffersOneReviveThenGameOver() {
        GameWorld w = emptyRoad(world(), 1);
        zombieOnSquad(w);
        assertEquals(GameWorld.SCREEN_REVIVE, w.screen);
        assertTrue(events.contains("vibrate 140"));
        // No result is recorded at the wipeout itself, because the run may still be revived.
        assertEquals("", w.prefs.getString("stage_results_" + today, ""));

        w.walletCoins = 99;
        w.reviveSquad(true);
        assertEquals(GameWorld.SCREEN_REVIVE, w.screen);
        // 99 is one short of the 100-coin cost, so nothing is charged.
        assertEquals(99, w.walletCoins);
        assertEquals("Need 100 AGS! Get Coins in Store!", w.toastBanner);

        w.walletCoins = 130;
        w.reviveSquad(true);
        assertEquals(GameWorld.SCREEN_PLAYING, w.screen);
        // 130 - 100 = 30 is saved to preferences at once; the revived squad has 6 soldiers and the
        // minigun.
        assertEquals(30, w.walletCoins);
        assertEquals(30, w.prefs.getInt("wallet_coins", 0));
        assertEquals(6, w.squadCount);
        assertEquals(GameWorld.WEAPON_MINIGUN, w.activeWeapon);

        w.squadCount = 1;
        zombieOnSquad(w);
        // The second wipeout in the same run goes straight to game over, which records the stage
        // as lost.
        assertEquals(GameWorld.SCREEN_GAMEOVER, w.screen);
        assertTrue(w.prefs.getString("stage_results_" + today, "").contains("\"won\":false"));
    }

    @Test
    public void gatesArePassedOncePerPairAndFlipUnderFire() {
        GameWorld w = world();
        w.startStage(1);
        w.stage.zombies.clear();
        w.stage.barrels.clear();
        // The first three gates of stage 1, in the order they are generated.
        StageEngine.MathGate plus = w.stage.gates.get(0);
        StageEngine.MathGate times = w.stage.gates.get(1);
        StageEngine.MathGate minus = w.stage.gates.get(2);
        // Steering held at x = -1.9 keeps the squad on one side through z = 28.
        while (w.playerZ < 28f) {
            w.targetPlayerX = -1.9f;
            w.stepSimulation(1f / 30f);
        }
        assertTrue(plus.triggered);
        // Passing the plus gate marks its pair, so the times gate is not triggered as well.
        assertFalse(times.triggered);
        assertTrue(w.triggeredPairs.contains(plus.pairId));
        // The squad starts at 1, so it ends at 1 plus the gate's value.
        assertEquals(1 + plus.value, w.squadCount);

        // Shots turn the -2 gate ahead into a bonus before the squad runs through it.
        int before = w.squadCount;
        while (w.playerZ < 56f) {
            w.targetPlayerX = -1.9f;
            w.stepSimulation(1f / 30f);
        }
        assertTrue(minus.triggered);
        assertEquals(StageEngine.OP_ADD, minus.op);
        assertEquals(before + minus.value, w.squadCount);
        // Quest 0 counted the single flip.
        assertEquals(1, w.prefs.getInt("quest_0_" + today, 0));

        // A harmful gate taken at full value hurts and vibrates.
        emptyRoad(w, 1);
        w.squadCount = 5;
        // The squad of 5 runs into a subtracting gate of 3, and 5 - 3 = 2.
        w.stage.gates.add(new StageEngine.MathGate(0f, w.playerZ + 0.5f, StageEngine.OP_SUB, 3, 9, 1000, 0f, 0f, 0f));
        w.stepSimulation(1f / 30f);
        assertEquals(2, w.squadCount);
        assertTrue(events.contains("vibrate 45"));
    }

    @Test
    public void cratesRewardWhenShotAndHurtWhenHit() {
        GameWorld w = emptyRoad(world(), 1);
        // A squad of 10 gives enough fire to break each crate within a second.
        w.squadCount = 10;
        shootCrate(w, StageEngine.REWARD_WEAPON_MINIGUN);
        assertEquals(GameWorld.WEAPON_MINIGUN, w.activeWeapon);
        assertEquals(1, w.prefs.getInt("quest_1_" + today, 0));
        // The crate hit scores 90.
        assertEquals(90, w.runScore);
        // Weapon rewards never lower the tier.
        shootCrate(w, StageEngine.REWARD_WEAPON_SMG);
        assertEquals(GameWorld.WEAPON_MINIGUN, w.activeWeapon);

        int wallet = w.walletCoins;
        shootCrate(w, StageEngine.REWARD_GOLD_VAULT);
        assertEquals(wallet + 4, w.walletCoins);
        // The vault's 4 coins are saved at once, not only at the end of the stage.
        assertEquals(wallet + 4, w.prefs.getInt("wallet_coins", 0));

        int squad = w.squadCount;
        shootCrate(w, StageEngine.REWARD_SQUAD_POD);
        assertEquals(squad + 4, w.squadCount);

        // TNT hits everything within 12 units of the crate.
        StageEngine.ZombieUnit near = new StageEngine.ZombieUnit(2.8f, w.playerZ + 16f, 100, 0f, false, false);
        // The near zombie stands roughly 10 units beyond the crate and the far one about 34, so
        // TNT kills only the near one.
        StageEngine.ZombieUnit far = new StageEngine.ZombieUnit(2.8f, w.playerZ + 40f, 100, 0f, false, false);
        w.stage.zombies.add(near);
        w.stage.zombies.add(far);
        shootCrate(w, StageEngine.REWARD_TNT);
        assertTrue(near.dead);
        assertFalse(far.dead);

        // The air strike sends the jet and hits from 2 behind to 44 ahead.
        shootCrate(w, StageEngine.REWARD_AIRSTRIKE);
        assertTrue(w.jetTimer > 0f);
        // The far zombie, missed by the TNT, is inside the air strike's reach.
        assertTrue(far.dead);

        // Running into a crate costs two soldiers.
        squad = w.squadCount;
        // With this much strength the crate cannot be shot down before the squad reaches it.
        w.stage.barrels.add(new StageEngine.BarrelTarget(w.playerX, w.playerZ + 0.3f, 100000, StageEngine.REWARD_TNT));
        w.stepSimulation(1f / 30f);
        assertEquals(squad - 2, w.squadCount);
    }

    private static void shootCrate(GameWorld w, int reward) {
        // The crate is 6 units ahead with a strength of 10, and the loop allows up to 30 frames,
        // one second, to break it.
        StageEngine.BarrelTarget crate = new StageEngine.BarrelTarget(w.playerX, w.playerZ + 6f, 10, reward);
        w.stage.barrels.add(crate);
        for (int i = 0; i < 30 && !crate.destroyed; i++) w.stepSimulation(1f / 30f);
        assertTrue(crate.destroyed);
    }

    @Test
    public void bossSummonsEnragesAndDies() {
        GameWorld w = emptyRoad(world(), 2);
        StageEngine.ZombieUnit boss = new StageEngine.ZombieUnit(2.8f, w.playerZ + 20f, 1000, 0f, false, true);
        w.stage.zombies.add(boss);
        step(w, 1.7f);
        // Within 1.7 s the boss has summoned two minions, making three zombies.
        assertEquals(3, w.stage.zombies.size());

        // Past half its hp the boss enrages once: faster, with three more minions.
        w.stage.zombies.subList(1, 3).clear();
        // At 501 of 1000 hp, one hit short of half, and with a long summon timer, only the enrage
        // can add minions.
        boss.x = w.playerX;
        boss.hp = 501;
        boss.summonTimer = 100f;
        for (int i = 0; i < 60 && !boss.enraged; i++) w.stepSimulation(1f / 30f);
        assertTrue(boss.enraged);
        // The boss plus three enrage minions makes four.
        assertEquals(4, w.stage.zombies.size());

        // Contact throws it ahead and costs a third of the squad.
        w.stage.zombies.subList(1, 4).clear();
        w.squadCount = 15;
        boss.z = w.playerZ + 1f;
        w.stepSimulation(1f / 30f);
        // A third of 15 is 5, so 15 becomes 10; the boss moves from 1 to 7.5 units ahead.
        assertEquals(10, w.squadCount);
        assertEquals(w.playerZ + 7.5f, boss.z, 0.01f);

        boss.hp = 1;
        step(w, 0.5f);
        assertTrue(boss.dead);
        // Quest 2 counts the boss kill.
        assertEquals(1, w.prefs.getInt("quest_2_" + today, 0));
    }

    @Test
    public void rewardedAdsGrantTheirModeOnceWithinTheDailyCap() {
        GameWorld w = world();
        int wallet = w.walletCoins;
        w.startRewardedAd(GameWorld.AD_MODE_SHOP_COINS, GameWorld.SCREEN_SHOP);
        assertEquals(GameWorld.SCREEN_INTERSTITIAL, w.screen);
        step(w, 3f);
        // The interstitial lasts 3.2 s by default, so at 3.0 s it is still showing and by 3.3 s it
        // has returned to the shop with 50 coins.
        assertEquals(GameWorld.SCREEN_INTERSTITIAL, w.screen);
        step(w, 0.3f);
        assertEquals(GameWorld.SCREEN_SHOP, w.screen);
        assertTrue(w.adRewardGranted);
        assertEquals(wallet + 50, w.walletCoins);
        assertEquals(wallet + 50, w.prefs.getInt("wallet_coins", 0));

        // Double victory coins, once per run.
        w.lastEarnedCoins = 40;
        for (int i = 0; i < 2; i++) {
            w.startRewardedAd(GameWorld.AD_MODE_VICTORY_2X, GameWorld.SCREEN_VICTORY);
            step(w, 3.3f);
        }
        // 50 from the shop ad plus 40 from a single doubling; the second doubling ad grants
        // nothing.
        assertEquals(wallet + 90, w.walletCoins);

        // A free revive after a wipeout.
        emptyRoad(w, 1);
        zombieOnSquad(w);
        w.startRewardedAd(GameWorld.AD_MODE_REVIVE, GameWorld.SCREEN_PLAYING);
        step(w, 3.3f);
        assertEquals(GameWorld.SCREEN_PLAYING, w.screen);
        assertTrue(w.reviveUsedThisRun);
        assertEquals(6, w.squadCount);
        // The revive from the ad is free, so the wallet is unchanged.
        assertEquals(wallet + 90, w.walletCoins);

        // Four of five watched; the fifth is allowed, the sixth refused.
        assertEquals(1, w.monetization.getRemainingRewardedToday());
        w.startRewardedAd(GameWorld.AD_MODE_DAILY_2X, GameWorld.SCREEN_HOME);
        step(w, 3.3f);
        assertEquals(GameWorld.SCREEN_HOME, w.screen);
        w.startRewardedAd(GameWorld.AD_MODE_SHOP_COINS, GameWorld.SCREEN_SHOP);
        // The refused ad leaves the screen where it was and only sets the toast.
        assertEquals(GameWorld.SCREEN_HOME, w.screen);
        assertEquals("Daily Rewarded Ad cap reached!", w.toastBanner);
        assertEquals(wallet + 90, w.walletCoins);
    }

    @Test
    public void progressIsSavedAndRestored() {
        GameWorld w = world();
        assertEquals(GameWorld.SCREEN_SPLASH, w.screen);
        step(w, 1.5f);
        // After about 1.5 s the splash gives way to onboarding, because it has not been seen yet.
        assertEquals(GameWorld.SCREEN_ONBOARDING, w.screen);
        w.walletCoins = 777;
        w.highScore = 4321;
        w.unlockedStage = 6;
        w.homeStageCursor = 4;
        w.rateLv = 3;
        w.unlockedSkinsMask = 0b1011;
        w.musicOn = false;
        w.onboardingSeen = true;
        // Stars are written directly under the stars_lv_ keys, which the restored world reads.
        w.prefs.edit().putInt("stars_lv_2", 3).putInt("stars_lv_5", 2).apply();
        w.saveProgress();
        assertTrue(w.api.isCloudDirty());
        // saveProgress also stores the cloud snapshot, with the wallet under localCoins.
        assertTrue(w.prefs.getString("ags_pending_snapshot", "").contains("\"localCoins\":777"));

        GameWorld again = world();
        assertEquals(777, again.walletCoins);
        assertEquals(4321, again.highScore);
        assertEquals(6, again.unlockedStage);
        assertEquals(4, again.homeStageCursor);
        // The restored world builds the stage at the home cursor, not at the frontier.
        assertEquals(4, again.stage.levelNumber);
        assertEquals(3, again.rateLv);
        assertFalse(again.musicOn);
        // 3 + 2 = 5 stars across the two stored levels.
        assertEquals(5, again.getTotalStars());
        // With a base of 40, the cost at 3 is 120.
        assertEquals(120, again.getUpgradeCost(3));
        step(again, 1.5f);
        // With onboarding marked as seen, the splash goes straight to home.
        assertEquals(GameWorld.SCREEN_HOME, again.screen);

        // Skins 0, 1 and 3 are unlocked: cycling skips 2 both ways.
        again.cycleUnlockedSkin(1);
        assertEquals(1, again.selectedSkin);
        again.cycleUnlockedSkin(1);
        assertEquals(3, again.selectedSkin);
        again.cycleUnlockedSkin(1);
        assertEquals(0, again.selectedSkin);
        again.cycleUnlockedSkin(-1);
        assertEquals(3, again.selectedSkin);
        // The selected skin is persisted, so a new world starts on skin 3.
        assertEquals(3, world().selectedSkin);
        again.unlockedSkinsMask = 1;
        again.cycleUnlockedSkin(1);
        assertEquals("Unlock more Skins in Armory!", again.toastBanner);
        // With only skin 0 unlocked, cycling shows the toast and leaves the selection unchanged.
        assertEquals(3, again.selectedSkin);
    }

    @Test
    public void startStageClampsToTheFrontier() {
        GameWorld w = world();
        w.unlockedStage = 3;
        w.startStage(9);
        // 9 is clamped down to the frontier of 3, and -2 is clamped up to 1, which is saved as
        // last_stage.
        assertEquals(3, w.stage.levelNumber);
        w.startStage(-2);
        assertEquals(1, w.stage.levelNumber);
        assertEquals(1, w.prefs.getInt("last_stage", 0));
    }

    @Test
    public void questsAndResultsAreKeptPerDay() {
        GameWorld w = world();
        assertTrue(today.matches("\\d{4}-\\d{2}-\\d{2}"));
        assertFalse(today.equals(RetentionEngine.localDayKey(-1)));
        w.prefs.edit().putInt("quest_1_" + RetentionEngine.localDayKey(-1), 9).apply();
        w.retention.addQuestProgress(1, 2);
        w.retention.addQuestProgress(1, 1);
        // Yesterday's 9 does not carry over, so today's count is 2 + 1 = 3.
        assertEquals(3, w.prefs.getInt("quest_1_" + today, 0));
        w.retention.onStageFinished(4, true, 900, 41);
        w.retention.onStageFinished(5, false, 100, 12);
        // Results are appended in order as one JSON array per day.
        assertEquals("[{\"level\":4,\"won\":true,\"score\":900,\"seconds\":41},{\"level\":5,\"won\":false,\"score\":100,\"seconds\":12}]",
                w.prefs.getString("stage_results_" + today, ""));
    }

    @Test
    public void tuningComesFromTheConfigFile() {
        // The values read from the app's assets match the built-in defaults here.
        GameConfig c = GameConfig.load(RuntimeEnvironment.getApplication());
        assertEquals(40, c.upgradeBaseCoins);
        assertEquals(4f, c.baseFireRate, 0f);
        assertEquals("$8.99", c.removeAdsPriceLabel);
        assertEquals(1200, c.removeAdsCoinsCost);
        // Base 30, 10 a star, 15 for each five-level tier above the first.
        assertEquals(60, c.computeStageWinCoins(1, 3));
        // Level 5 is still tier 0, so it pays the same as level 1.
        assertEquals(60, c.computeStageWinCoins(5, 3));
        // 30 + 2 * 10 + 15 = 65 for the first level of tier 1.
        assertEquals(65, c.computeStageWinCoins(6, 2));
        // Level 31 is tier 6: 30 + 10 + 6 * 15 = 130.
        assertEquals(130, c.computeStageWinCoins(31, 1));
    }
}
