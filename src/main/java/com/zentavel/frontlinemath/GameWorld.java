/*
 * Holds saved progress, the current run and leaderboard data for a lane shooter, and advances play
 * one frame at a time. The constructor loads wallet, upgrades, skins and settings from
 * SharedPreferences and starts on the splash screen. saveProgress and applyCloudProgress write
 * state back and queue a JSON snapshot on the api client for cloud sync. stepSimulation drives a
 * run: it eases the squad, fires volleys, resolves bullets against crates, zombies and gates, and
 * ends the run through onSquadWipedOut or onStageCleared, which switch screen. Leaderboard fields
 * are filled from a server or cached reply by applySpotlightJson, or from a seeded local bot
 * table.
 */
package com.zentavel.frontlinemath;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** Game simulation — squad runner, zombie waves, combat FX, retention hooks. */
public class GameWorld {

    /**
     * Values for screen. stepSimulation advances gameplay only on SCREEN_PLAYING, and runs its own
     * timers for SCREEN_SPLASH and SCREEN_INTERSTITIAL.
     */
    public static final int SCREEN_ONBOARDING = 0;
    public static final int SCREEN_HOME = 1;
    public static final int SCREEN_PLAYING = 2;
    public static final int SCREEN_PAUSE = 3;
    public static final int SCREEN_REVIVE = 4;
    public static final int SCREEN_VICTORY = 5;
    public static final int SCREEN_GAMEOVER = 6;
    public static final int SCREEN_LEVELS = 7;
    public static final int SCREEN_ARMORY = 8;
    public static final int SCREEN_SHOP = 9;
    public static final int SCREEN_SETTINGS = 10;
    public static final int SCREEN_ACCOUNT = 11;
    public static final int SCREEN_INTERSTITIAL = 12;
    public static final int SCREEN_DAILY = 13;
    public static final int SCREEN_SPLASH = 14;
    public static final int SCREEN_LEADERBOARD = 15;

    /**
     * Kinds of rewarded ad for startRewardedAd. When the timed ad ends, stepSimulation grants
     * rewards for REVIVE, SHOP_COINS and VICTORY_2X; the other modes only move on to
     * nextScreenAfterAd there.
     */
    public static final int AD_MODE_INTERSTITIAL = 0;
    public static final int AD_MODE_REVIVE = 1;
    public static final int AD_MODE_SHOP_COINS = 2;
    public static final int AD_MODE_VICTORY_2X = 3;
    public static final int AD_MODE_DAILY_2X = 4;

    private final Context context;
    /**
     * Host callbacks; every use in this class checks it for null first, so a null feedback only
     * turns off vibration and the victory report.
     */
    public final UiFeedback feedback;
    /**
     * Single store for all saved progress; the keys written in saveProgress and applyCloudProgress
     * must match the ones read in the constructor.
     */
    public final SharedPreferences prefs;
    public final GameConfig config;
    public final MonetizationManager monetization;
    public final AgsApiClient api;
    public final RetentionEngine retention;
    public final SoundEngine sound;

    /**
     * Replaced with SCREEN_SPLASH at the end of the constructor.
     */
    public int screen = SCREEN_HOME;
    public int onboardingPage = 0;
    public int stagesScrollPage = 0;
    /**
     * Stage shown on home and started from there. The constructor, startStage and
     * applyCloudProgress keep it no higher than unlockedStage.
     */
    public int homeStageCursor = 1;

    // Settings toggles
    public boolean soundOn = true;
    public boolean musicOn = true;
    public boolean vibOn = true;
    public boolean onboardingSeen = false;

    // Wallet & upgrades
    public int walletCoins;
    /**
     * Best runScore kept across runs. Locally only onStageCleared raises it, so a wiped-out run
     * never counts; cloud merges can also raise it.
     */
    public int highScore;
    /**
     * Highest playable stage, floored at 1 on load; clearing the highest stage raises it by one.
     */
    public int unlockedStage;

    /**
     * Upgrade levels start at 1. dmgLv adds bullet, TNT and airstrike damage, rateLv adds 0.8
     * shots per second per level, and startSquadLv is the starting squad size.
     */
    public int dmgLv;
    public int rateLv;
    public int startSquadLv;

    // Armory
    public static final int WEAPON_RIFLE = 0;
    /**
     * Weapon ids run in order of strength: pickups upgrade with Math.max, and in fireSquadVolley
     * each id step adds 1.6 base damage. They also index WEAPON_NAMES.
     */
    public static final int WEAPON_SMG = 1;
    public static final int WEAPON_SHOTGUN = 2;
    public static final int WEAPON_MINIGUN = 3;
    public static final int WEAPON_PLASMA = 4;
    public static final String[] WEAPON_NAMES = {"TACTICAL RIFLE", "DUAL SMG", "TRIPLE SHOTGUN", "HEAVY MINIGUN", "TWIN PLASMA"};

    /**
     * Index into SKIN_NAMES. Skin 1 eases lane changes faster, and skin 2 multiplies volley damage
     * by 1.15.
     */
    public int selectedSkin;
    /**
     * Bit i set means skin i is owned; the default of 1 owns only skin 0.
     */
    public int unlockedSkinsMask;
    public static final String[] SKIN_NAMES = {"BLUE COMMANDO", "VALKYRIE RECON", "MINIGUN JUGGERNAUT", "CYBER CAPTAIN"};
    public static final String[] SKIN_SUBTITLES = {
            "Balanced Troopers · Classic Blue Helmet",
            "Twin Pistols Agility · High Strafe Speed",
            "Armored Vest · +15% Bullet Punch",
            "Neon Spec-Ops · Cyan Plasma Visor"
    };
    /**
     * Coin price of each skin, by the same index as SKIN_NAMES.
     */
    public static final int[] SKIN_COSTS = {0, 150, 300, 480};

    // Current run
    public StageEngine.StageData stage;
    /**
     * Lateral squad position. Input sets targetPlayerX, stepSimulation clamps it to ±2.95, and
     * playerX eases toward it each frame.
     */
    public float playerX = 0f;
    public float targetPlayerX = 0f;
    /**
     * Distance travelled along the stage; gates, crates and zombies are tested against it.
     */
    public float playerZ = 0f;
    /**
     * Living troopers. Gates, crates and zombie contact change it, and reaching 0 calls
     * onSquadWipedOut.
     */
    public int squadCount = 2;
    public int activeWeapon = WEAPON_RIFLE;
    /**
     * Seconds until the next volley; it is reset to the full interval on each shot instead of
     * carrying over, so at most one volley fires per frame.
     */
    public float shootCooldown = 0f;
    public float muzzleTimer = 0f;
    public float animTime = 0f;
    public float hitFlashTimer = 0f;
    /**
     * Airstrike jet animation; jetZ starts 8 behind the player and moves 34 units per second while
     * jetTimer runs.
     */
    public float jetTimer = 0f;
    public float jetZ = 0f;
    public int runScore = 0;
    public int runKills = 0;
    /**
     * Wall-clock start of the run, used for the durations reported when a run ends.
     */
    public long runStartMs = 0;
    /**
     * Breakdown shown after a win; onStageCleared fills these, and the tier bonus is whatever
     * remains after base and star coins.
     */
    public int lastEarnedCoins = 0;
    public int lastBaseCoins = 0;
    public int lastStarCoins = 0;
    public int lastTierBonusCoins = 0;
    public int lastEarnedStars = 3;
    /**
     * One revive per run. A second wipe-out goes straight to game over.
     */
    public boolean reviveUsedThisRun = false;
    /**
     * Set from monetization when a run ends, and cleared by navigateWithAdBreak or by removing
     * ads.
     */
    public boolean pendingInterstitial = false;
    /**
     * Seconds left of the in-game rewarded ad; the reward is granted when it reaches 0.
     */
    public float interstitialTimer = 0f;
    public float splashTimer = 1.45f;
    public int nextScreenAfterAd = SCREEN_HOME;
    public int activeAdMode = AD_MODE_INTERSTITIAL;
    /**
     * Makes the reward for one ad be granted only once, even though the timer stays at or below 0.
     */
    public boolean adRewardGranted = false;
    public String toastBanner = "";
    /**
     * Seconds a toast stays visible; set by showToast and counted down each frame on every screen.
     */
    public float toastTimer = 0f;

    // Combo + Overdrive
    public float overdriveMeter = 0f;
    /**
     * overdriveMeter fills from 0 toward 100 through addOverdrive. overdriveTimer is the remaining
     * overdrive time, during which the meter does not fill and shots are faster and stronger.
     */
    public float overdriveTimer = 0f;
    /**
     * Kills in a chain; each kill restarts comboTimer at 2.4 s, and the count drops to 0 when it
     * runs out.
     */
    public int comboCount = 0;
    public float comboTimer = 0f;
    /**
     * Keeps the doubled victory coins from being paid twice for one win.
     */
    public boolean victoryDoubleClaimed = false;

    // Leaderboard
    public boolean lbLoading = false;
    /**
     * Leaderboard view state. The defaults are shown until applySpotlightJson or
     * buildLocalSimulatedSpotlight first fills it.
     */
    public String lbPeriod = "DAILY";
    public final List<RankRow> lbTop10 = new ArrayList<>();
    public int lbMyRank = 0;
    public int lbMyScore = 0;
    public boolean lbMyInTop10 = false;
    /**
     * Points the player still needs to reach the tenth row; 0 when already in the top ten or
     * offline.
     */
    public int lbPointsToTop10 = 100;
    public int lbTotalPlayers = 10;
    public String lbChampName = "Commander_K";
    public int lbChampScore = 4800;
    public String lbChampMsg = "Beat my score to claim the Crown today!";
    public boolean lbChampCanEdit = false;
    public boolean lbChampIsBot = true;
    /**
     * True after any reply is applied in applySpotlightJson, cached or fresh, and false after a
     * local bot build. onStageCleared uses it to pick how to refresh the rank.
     */
    public boolean lbFromServer = false;
    public long lastManualLbRefreshMs = 0L;
    /**
     * Daily champion, kept apart from lbChamp* so it follows the daily board even while another
     * period is displayed.
     */
    public String potdName = "Commander_K";
    public int potdScore = 4800;
    public String potdMsg = "Beat my score to claim the Crown today!";

    /**
     * A shot that moves only in x and z; y stays at the muzzle height. It is removed when life
     * runs out or when handleBulletCollisions reports a hit.
     */
    public static class Bullet {
        public float x;
        public float y;
        public float z;
        public float vx;
        public float vz;
        public int dmg;
        /**
         * Chosen in fireSquadVolley; overdrive forces style 2 for every weapon.
         */
        public int style; // 0 normal, 1 plasma, 2 minigun
        public float life = 1.6f;
    }

    /**
     * Explosion fragment. stepSimulation applies gravity and a floor bounce to it; maxLife keeps
     * the starting life.
     */
    public static class Particle {
        public float x;
        public float y;
        public float z;
        public float vx;
        public float vy;
        public float vz;
        public float size;
        public float life;
        public float maxLife;
        public float r;
        public float g;
        public float b;
    }

    /**
     * Rising label; it climbs 1.6 units per second and is dropped when life reaches 0.
     */
    public static class FloatText {
        public float x;
        public float y;
        public float z;
        public String text;
        public int color;
        public float life = 1f;
    }

    /**
     * One leaderboard row; rank is 1-based.
     */
    public static class RankRow {
        public int rank;
        public String username;
        public int score;
        public boolean isCurrentUser;
        public boolean isBot;
    }

    /**
     * Effect lists are owned by this class and rebuilt on startStage; particles and floatTexts are
     * capped by spawnExplosion and addFloatText.
     */
    public final List<Bullet> bullets = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    public final List<FloatText> floatTexts = new ArrayList<>();
    /**
     * pairIds of gates already passed. Once one gate of a pair fires, its partner is skipped.
     */
    public final List<Integer> triggeredPairs = new ArrayList<>();
    /**
     * Boss summons are buffered here during the zombie pass and appended afterwards, so new units
     * are not processed in the frame they appear.
     */
    private final List<StageEngine.ZombieUnit> pendingSpawns = new ArrayList<>();

    /**
     * project reads only vpMatrix with viewportW and viewportH; these must be filled before labels
     * are projected.
     */
    public final float[] viewMatrix = new float[16];
    public final float[] projMatrix = new float[16];
    public final float[] vpMatrix = new float[16];
    public int viewportW = 1080;
    public int viewportH = 1920;

    /**
     * Random source for particle spread only.
     */
    private final Random rng = new Random();

    /**
     * Host hooks: onStageVictory gets the result of a cleared stage with its duration in ms, and
     * onVibrate is called only when vibOn is set.
     */
    public interface UiFeedback {
        void onStageVictory(int level, int stars, int earnedCoins, int score, long durationMs);
        void onVibrate(int durationMs);
    }

    public GameWorld(Context ctx, UiFeedback feedback) {
        this.context = ctx;
        this.feedback = feedback;
        // Name of the preference file; changing it starts every player from default progress.
        this.prefs = ctx.getSharedPreferences("ags_frontline_math_v1", Context.MODE_PRIVATE);
        // Order matters here: monetization needs prefs and config, and retention needs the api
        // client built just before it.
        this.config = GameConfig.load(ctx);
        this.monetization = new MonetizationManager(prefs, config);
        this.api = new AgsApiClient(prefs);
        this.retention = new RetentionEngine(ctx, prefs, api);
        this.sound = new SoundEngine(ctx);

        walletCoins = prefs.getInt("wallet_coins", 120);
        highScore = prefs.getInt("high_score", 0);
        // Floored at 1, so a missing or bad value still allows stage 1.
        unlockedStage = Math.max(1, prefs.getInt("unlocked_stage", 1));
        // Keeps the home cursor from pointing past the highest unlocked stage.
        homeStageCursor = Math.min(unlockedStage, prefs.getInt("last_stage", 1));

        dmgLv = Math.max(1, prefs.getInt("up_dmg_lv", 1));
        rateLv = Math.max(1, prefs.getInt("up_rate_lv", 1));
        startSquadLv = Math.max(1, prefs.getInt("up_squad_lv", 1));

        selectedSkin = prefs.getInt("selected_skin", 0);
        unlockedSkinsMask = prefs.getInt("unlocked_skins_mask", 0b0000001);

        soundOn = prefs.getBoolean("pref_sound", true);
        musicOn = prefs.getBoolean("pref_music", true);
        vibOn = prefs.getBoolean("pref_vib", true);

        onboardingSeen = prefs.getBoolean("onboarding_done", false);
        // Applies the saved toggles to the sound engine before anything can play.
        sound.setMuted(!soundOn);
        sound.setMusicMuted(!musicOn);

        // Builds the home stage so a stage is set before the first frame.
        stage = StageEngine.buildStage(homeStageCursor);

        squadCount = startSquadSize();
        splashTimer = 1.45f;
        // Starts on the splash; stepSimulation moves on to HOME or ONBOARDING once splashTimer
        // runs out.
        screen = SCREEN_SPLASH;

        // Queues the loaded state as the pending cloud snapshot; saveProgress passes true for the
        // same flag.
        api.savePendingSnapshot(buildProgressSnapshot(), false);
        if (api.shouldAutoSyncOnLaunch()) {
            syncCloudProgress(false, false);
        }
        // Fills the daily board from cache or local bots, and fetches only if the api allows an
        // automatic refresh.
        loadSpotlight("DAILY", false, false);
    }

    /**
     * Starting squad equals the upgrade level; level 3 starts with 3 troopers. Revives and stage
     * starts also read it.
     */
    public int startSquadSize() { return startSquadLv; }

    public int getUpgradeCost(int lv) {
        // Cost grows linearly with level; with upgradeBaseCoins at 50, level 3 costs 150.
        return config.upgradeBaseCoins * lv;
    }

    public synchronized void saveProgress() {
        // Writes everything except per-stage stars, which are stored as stars_lv_N when earned.
        // apply() writes in the background.
        prefs.edit()
                .putInt("wallet_coins", walletCoins)
                .putInt("high_score", highScore)
                .putInt("unlocked_stage", unlockedStage)
                .putInt("last_stage", homeStageCursor)
                .putInt("up_dmg_lv", dmgLv)
                .putInt("up_rate_lv", rateLv)
                .putInt("up_squad_lv", startSquadLv)
                .putInt("selected_skin", selectedSkin)
                .putInt("unlocked_skins_mask", unlockedSkinsMask)
                .putBoolean("pref_sound", soundOn)
                .putBoolean("pref_music", musicOn)
                .putBoolean("pref_vib", vibOn)
                .putBoolean("onboarding_done", onboardingSeen)
                .apply();
        // Queues the fresh state for cloud sync, passing true, unlike the constructor and
        // applyCloudProgress.
        api.savePendingSnapshot(buildProgressSnapshot(), true);
    }

    public synchronized JSONObject buildProgressSnapshot() {
        // Builds the sync payload from current fields. Any JSON exception is swallowed, so the
        // result can be partial.
        JSONObject snap = new JSONObject();
        try {
            snap.put("unlockedStage", unlockedStage);
            snap.put("highScore", highScore);
            snap.put("localCoins", walletCoins);
            snap.put("dmgLv", dmgLv);
            snap.put("rateLv", rateLv);
            snap.put("squadLv", startSquadLv);
            snap.put("unlockedSkinsMask", unlockedSkinsMask);
            snap.put("selectedSkin", selectedSkin);
            boolean ads = monetization.areAdsRemoved();
            snap.put("adsRemoved", ads);
            // The same flag is written under both keys that applyCloudProgress accepts.
            snap.put("noAdsForever", ads);
            JSONObject stars = new JSONObject();
            // Star entries cover stages 1 to max(unlockedStage, 30); stages with 0 stars are left
            // out.
            int maxStage = Math.max(unlockedStage, 30);
            for (int s = 1; s <= maxStage; s++) {
                int st = getStageStars(s);
                if (st > 0) stars.put(String.valueOf(s), st);
            }
            snap.put("stageStars", stars);
        } catch (Exception ignored) { }
        return snap;
    }

    /**
     * Merges a server reply without ever lowering local progress. Each counter takes the larger
     * value, the skin masks are OR-ed, and stars are kept only when higher. Null input does
     * nothing.
     */
    public synchronized void applyCloudProgress(JSONObject data) {
        if (data == null) return;
        // Cloud coins default to the local wallet, so a missing field cannot lower it.
        int cloudCoins = data.optInt("gameCoins", walletCoins);
        boolean noAds = data.optBoolean("noAdsForever", false) || data.optBoolean("adsRemoved", false);
        JSONObject save = data.optJSONObject("saveData");
        JSONObject stars = null;
        if (save != null) {
            unlockedStage = Math.max(unlockedStage, save.optInt("unlockedStage", unlockedStage));
            // Keeps the cursor within 1..unlockedStage after the merge.
            homeStageCursor = Math.min(unlockedStage, Math.max(1, homeStageCursor));
            highScore = Math.max(highScore, save.optInt("highScore", highScore));
            dmgLv = Math.max(dmgLv, save.optInt("dmgLv", dmgLv));
            rateLv = Math.max(rateLv, save.optInt("rateLv", rateLv));
            startSquadLv = Math.max(startSquadLv, save.optInt("squadLv", startSquadLv));
            // Skins owned on either side stay owned; a missing mask adds only skin 0.
            unlockedSkinsMask |= save.optInt("unlockedSkinsMask", 0b0000001);
            int cs = save.optInt("selectedSkin", selectedSkin);
            // A cloud selection is taken only if that skin is owned after the merge.
            if (isSkinUnlocked(cs)) selectedSkin = cs;
            // Takes the largest of the local wallet, top-level gameCoins and saved localCoins;
            // local 200, cloud 150 and saved 260 give 260.
            walletCoins = Math.max(walletCoins, Math.max(cloudCoins, save.optInt("localCoins", walletCoins)));
            noAds = noAds || save.optBoolean("adsRemoved", false) || save.optBoolean("noAdsForever", false);
            stars = save.optJSONObject("stageStars");
        } else {
            walletCoins = Math.max(walletCoins, cloudCoins);
        }
        // Turns off ads locally and drops any queued interstitial.
        if (noAds && !monetization.areAdsRemoved()) {
            monetization.unlockRemoveAds();
            pendingInterstitial = false;
        }
        // Writes the merged values directly rather than through saveProgress; the settings toggles
        // are left as they are.
        SharedPreferences.Editor e = prefs.edit()
                .putInt("wallet_coins", walletCoins)
                .putInt("high_score", highScore)
                .putInt("unlocked_stage", unlockedStage)
                .putInt("last_stage", homeStageCursor)
                .putInt("up_dmg_lv", dmgLv)
                .putInt("up_rate_lv", rateLv)
                .putInt("up_squad_lv", startSquadLv)
                .putInt("selected_skin", selectedSkin)
                .putInt("unlocked_skins_mask", unlockedSkinsMask);
        if (stars != null) {
            Iterator<String> it = stars.keys();
            while (it.hasNext()) {
                String key = it.next();
                int v = stars.optInt(key, 0);
                // A stage's stars are replaced only by a higher count.
                if (v > prefs.getInt("stars_lv_" + key, 0)) {
                    e.putInt("stars_lv_" + key, v);
                }
            }
        }
        e.apply();
        // Re-queues a snapshot of the merged state.
        api.savePendingSnapshot(buildProgressSnapshot(), false);
    }

    public void syncCloudProgress(boolean manual, boolean showResultToast) {
        // Automatic calls go ahead only when the api allows launch sync; manual calls skip this
        // check.
        if (!manual && !api.shouldAutoSyncOnLaunch()) return;
        // Offline, nothing is sent; local prefs already hold the progress.
        if (!api.isOnlineSession()) {
            if (showResultToast) {
                showToast("Offline mode — saved locally (" + walletCoins + " AGS)");
            }
            return;
        }
        api.syncGameProgress("frontline-math", buildProgressSnapshot(), new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Runs on the api client's callback; applyCloudProgress is synchronized, so the
                // merge does not interleave with a frame.
                applyCloudProgress(data);
                if (showResultToast) {
                    showToast("Synced! Stage " + unlockedStage + " · " + walletCoins + " AGS");
                }
            }

            @Override
            public void onError(String msg) {
                if (showResultToast) {
                    showToast("Sync failed: " + msg);
                }
            }
        });
    }

    public synchronized void onNoAdsPurchased(int bonus) {
        // Adds the purchase bonus, floored at 0, then turns off ad display and saves.
        walletCoins = Math.max(0, walletCoins + bonus);
        pendingInterstitial = false;
        AgsAdMobHelper.setAdsDisabled(true);
        saveProgress();
    }

    public void loadSpotlight(String period, boolean manualRefresh, boolean showToastResult) {
        // Null or empty means DAILY; other periods are upper-cased so they match cache keys and
        // comparisons.
        final String p = period == null || period.isEmpty() ? "DAILY" : period.toUpperCase();
        synchronized (this) {
            lbPeriod = p;
            // Shows something at once, from cache if present or from local bots, before any
            // network work.
            JSONObject cached = api.getCachedSpotlight(p);
            if (cached != null) {
                applySpotlightJson(cached, p);
            } else {
                buildLocalSimulatedSpotlight(p);
            }
        }
        // Without a manual request, a network fetch happens only when the api says this period is
        // due.
        if (!manualRefresh && !api.shouldAutoRefreshSpotlight(p)) {
            return;
        }
        synchronized (this) {
            lbLoading = true;
        }
        api.fetchChampionSpotlight(p, highScore, manualRefresh, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                synchronized (GameWorld.this) {
                    lbLoading = false;
                    // Applied if the period is still selected; a DAILY reply is always applied so
                    // the daily champion updates even after the user switches period.
                    if (p.equals(lbPeriod) || "DAILY".equals(p)) {
                        applySpotlightJson(data, p);
                    }
                }
                if (showToastResult) {
                    sound.playCoinJingle();
                    showToast("Rankings refreshed!");
                }
            }

            @Override
            public void onError(String msg) {
                synchronized (GameWorld.this) {
                    lbLoading = false;
                    // On failure the current rows stay; local bots are built only when nothing is
                    // shown.
                    if (lbTop10.isEmpty()) {
                        buildLocalSimulatedSpotlight(p);
                    }
                }
                if (showToastResult) {
                    showToast("Offline preview shown (server unreachable)");
                }
            }
        });
    }

    /**
     * Takes the daily champion from champions.daily, or from champion when the period is DAILY. It
     * then fills the board only if period is still the one selected.
     */
    public synchronized void applySpotlightJson(JSONObject data, String period) {
        if (data == null) return;
        JSONObject champ = data.optJSONObject("champion");
        JSONObject champs = data.optJSONObject("champions");
        JSONObject potdJson = champs != null ? champs.optJSONObject("daily")
                : ("DAILY".equals(period) ? champ : null);
        if (potdJson != null) {
            potdName = potdJson.optString("username", potdName);
            potdScore = potdJson.optInt("score", potdScore);
            potdMsg = potdJson.optString("message", potdMsg);
        }
        // A reply for a period no longer selected stops after the daily champion update.
        if (!period.equals(lbPeriod)) return;

        boolean online = api.isOnlineSession();
        lbFromServer = true;
        if (champ != null) {
            lbChampName = champ.optString("username", "Commander_K");
            lbChampScore = champ.optInt("score", 4800);
            lbChampMsg = champ.optString("message", "Beat my score to claim the Crown today!");
            // Editing and current-user marks are honoured only in an online session.
            lbChampCanEdit = online && champ.optBoolean("canEdit", false);
            lbChampIsBot = champ.optBoolean("isBot", false);
        }
        lbTop10.clear();
        JSONArray top = data.optJSONArray("top10");
        if (top != null) {
            // Keeps at most 10 rows, skips null entries, and defaults a missing rank to position
            // plus 1.
            for (int i = 0; i < Math.min(10, top.length()); i++) {
                JSONObject row = top.optJSONObject(i);
                if (row == null) continue;
                RankRow r = new RankRow();
                r.rank = row.optInt("rank", i + 1);
                r.username = row.optString("username", "Commander");
                r.score = row.optInt("score", 0);
                r.isCurrentUser = online && row.optBoolean("isCurrentUser", false);
                r.isBot = row.optBoolean("isBot", false);
                lbTop10.add(r);
            }
        }
        // An empty list falls back to local bots, which also resets lbFromServer to false.
        if (lbTop10.isEmpty()) {
            buildLocalSimulatedSpotlight(period);
            return;
        }
        // Never smaller than the rows shown.
        lbTotalPlayers = Math.max(lbTop10.size(), data.optInt("totalPlayers", lbTop10.size()));
        if (online) {
            JSONObject mine = data.optJSONObject("myRank");
            if (mine != null) {
                // A missing rank places the player just past the last counted player.
                lbMyRank = mine.optInt("rank", lbTotalPlayers + 1);
                lbMyScore = mine.optInt("score", highScore);
                lbMyInTop10 = mine.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = mine.optInt("pointsToTop10", 0);
            } else {
                computeLocalMyRank();
            }
        } else {
            // Offline the player has no rank, and champion editing is turned off.
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            lbChampCanEdit = false;
        }
    }

    /**
     * Builds a fake board of ten bots with a fixed score ladder per period: DAILY, MONTHLY, or a
     * third table for anything else. Online players with a score are ranked among them.
     */
    public synchronized void buildLocalSimulatedSpotlight(String period) {
        String[] bots = {"Commander_K", "Valkyrie_99", "Tarek_Ops", "Sora_Math", "Kofi_Titan",
                "Nadia_Ace", "Darius_X", "Chloe_Squad", "Mateo_Pro", "Lina_Pulse"};
        int[] baseScores = "DAILY".equals(period)
                ? new int[]{4800, 4250, 3820, 3410, 3050, 2680, 2320, 1980, 1650, 1340}
                : "MONTHLY".equals(period)
                ? new int[]{14200, 12600, 11100, 9850, 8700, 7600, 6650, 5800, 5050, 4300}
                : new int[]{32000, 28500, 25200, 22400, 19800, 17400, 15100, 13200, 11500, 9800};
        String seed = RetentionEngine.localDayKey(0) + period;
        // Rotates bot names by a hash of the day key and period, so the order stays the same all
        // day and changes between days and periods.
        int offset = Math.abs(seed.hashCode()) % bots.length;
        boolean online = api.isOnlineSession();
        String me = online ? api.getUsername() : "";
        List<RankRow> combined = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            RankRow b = new RankRow();
            b.username = bots[(i + offset) % bots.length];
            b.score = baseScores[i];
            b.isBot = true;
            b.isCurrentUser = false;
            combined.add(b);
        }
        if (online && highScore > 0) {
            RankRow mine = new RankRow();
            mine.username = me;
            mine.score = highScore;
            mine.isBot = false;
            mine.isCurrentUser = true;
            int insertAt = combined.size();
            for (int i = 0; i < combined.size(); i++) {
                // The player is placed above the first bot they match or beat; a highScore of 3500
                // on DAILY lands before 3410 at rank 4, pushing the tenth bot off.
                if (highScore >= combined.get(i).score) {
                    insertAt = i;
                    break;
                }
            }
            combined.add(insertAt, mine);
        }
        lbFromServer = false;
        lbTop10.clear();
        for (int i = 0; i < Math.min(10, combined.size()); i++) {
            RankRow row = combined.get(i);
            row.rank = i + 1;
            lbTop10.add(row);
        }
        // Counts the player too, so 11 when inserted.
        lbTotalPlayers = Math.max(10, combined.size());
        RankRow champ = lbTop10.get(0);
        lbChampName = champ.username;
        lbChampScore = champ.score;
        String savedMsg = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = online && champ.isCurrentUser;
        lbChampIsBot = champ.isBot;
        // A saved quote is used only when the online player holds first place; otherwise a fixed
        // prompt is shown.
        lbChampMsg = !savedMsg.isEmpty() && online && champ.isCurrentUser
                ? savedMsg
                : (online && champ.isCurrentUser
                ? "Reigning #1 Champion! Tap Edit to set your quote!"
                : "Beat my score to claim the Crown today!");
        // The local daily board also defines the daily champion.
        if ("DAILY".equals(period)) {
            potdName = lbChampName;
            potdScore = lbChampScore;
            potdMsg = lbChampMsg;
        }
        if (online) {
            computeLocalMyRank();
        } else {
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
        }
    }

    /**
     * Works out the player's rank from the rows in lbTop10. Offline it clears all rank fields.
     */
    public synchronized void computeLocalMyRank() {
        if (!api.isOnlineSession()) {
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            return;
        }
        lbMyScore = highScore;
        lbMyInTop10 = false;
        // Score of the last row shown; 1000 is used when the list is empty.
        int tenth = lbTop10.isEmpty() ? 1000 : lbTop10.get(lbTop10.size() - 1).score;
        for (int i = 0; i < lbTop10.size(); i++) {
            // A row already marked as the player gives the rank directly.
            if (lbTop10.get(i).isCurrentUser) {
                lbMyRank = lbTop10.get(i).rank;
                lbMyInTop10 = true;
                lbPointsToTop10 = 0;
                return;
            }
        }
        int higherCount = 0;
        for (int i = 0; i < lbTop10.size(); i++) {
            // Only strictly higher scores count, so ties rank above.
            if (lbTop10.get(i).score > highScore) higherCount++;
        }
        int rank;
        // With tenth 1340 and highScore 2000 and seven higher rows, the rank is 8.
        if (higherCount < 10 && highScore > 0) {
            rank = higherCount + 1;
            lbMyRank = rank;
            lbMyInTop10 = true;
            lbPointsToTop10 = 0;
        } else {
            int gapToWorst = Math.max(1, tenth - highScore);
            // Below the board, rank is estimated at one place per 150 points of gap; tenth 1340
            // and highScore 1000 give 11 + 340/150 = 13, and 341 points to top 10.
            rank = 11 + (gapToWorst / 150);
            lbMyRank = Math.max(11, rank);
            lbPointsToTop10 = Math.max(1, tenth - highScore + 1);
            lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank);
        }
    }

    public void flushCloudOnBackground() {
        // Passes manual as true so the launch sync check is skipped; the api alone decides whether
        // a stop flush happens.
        if (api.shouldFlushOnStop()) {
            syncCloudProgress(true, false);
        }
    }

    // ---------- Quality of life ----------
    public int getStageStars(int stageNumber) {
        // Stars earned on a stage, 0 if never cleared, otherwise 1 to 3 from onStageCleared or a
        // cloud merge.
        return prefs.getInt("stars_lv_" + stageNumber, 0);
    }

    public int getTotalStars() {
        int total = 0;
        // Sums at least the first 30 stages, the same range buildProgressSnapshot uses.
        for (int i = 1; i <= Math.max(unlockedStage, 30); i++) {
            total += getStageStars(i);
        }
        return total;
    }

    /**
     * Steps to the next owned skin in the direction dir, wrapping around all four skins; from 0
     * with dir -1 it tries 3 first. It needs at least two owned skins.
     */
    public synchronized void cycleUnlockedSkin(int dir) {
        int unlockedCount = 0;
        for (int i = 0; i < 4; i++) if (isSkinUnlocked(i)) unlockedCount++;
        if (unlockedCount <= 1) {
            showToast("Unlock more Skins in Armory!");
            return;
        }
        int next = selectedSkin;
        for (int k = 0; k < 4; k++) {
            // The +4 keeps the index non-negative for dir of -1.
            next = (next + dir + 4) % 4;
            if (isSkinUnlocked(next)) {
                selectedSkin = next;
                saveProgress();
                sound.playClick();
                showToast("Hero: " + SKIN_NAMES[next]);
                return;
            }
        }
    }

    public boolean isSkinUnlocked(int idx) {
        // Bit test; skin 2 checks mask & 4.
        return (unlockedSkinsMask & (1 << idx)) != 0;
    }

    public synchronized void showToast(String msg) {
        // A newer toast replaces the current one and restarts the 2.4 s timer.
        toastBanner = msg;
        toastTimer = 2.4f;
    }

    public synchronized void startStage(int level) {
        // Clamps the request into 1..unlockedStage; asking for 9 with 5 unlocked starts stage 5.
        homeStageCursor = Math.max(1, Math.min(unlockedStage, level));
        stage = StageEngine.buildStage(homeStageCursor);
        playerX = 0f;
        targetPlayerX = 0f;
        playerZ = 0f;
        squadCount = startSquadSize();
        activeWeapon = WEAPON_RIFLE;
        bullets.clear();
        particles.clear();
        floatTexts.clear();
        triggeredPairs.clear();
        pendingSpawns.clear();
        jetTimer = 0f;
        hitFlashTimer = 0f;
        muzzleTimer = 0f;
        runScore = 0;
        runKills = 0;
        runStartMs = System.currentTimeMillis();
        reviveUsedThisRun = false;
        overdriveMeter = 0f;
        overdriveTimer = 0f;
        comboCount = 0;
        comboTimer = 0f;
        victoryDoubleClaimed = false;
        // Resets every run field before switching to play, then saves so the chosen stage is
        // stored as last_stage.
        screen = SCREEN_PLAYING;
        saveProgress();
    }

    private void addOverdrive(float pts) {
        // Points are ignored during overdrive. Passing 100 resets the meter to 0 and drops any
        // excess, so 90 plus 35 starts overdrive with an empty meter.
        if (overdriveTimer > 0f) return;
        overdriveMeter += pts;
        if (overdriveMeter >= 100f) {
            overdriveMeter = 0f;
            overdriveTimer = 5.5f;
            sound.playGateFlip();
            addFloatText(playerX, 2.7f, playerZ + 1f, "HYPER OVERDRIVE!", 0xFFFACC15);
        }
    }

    public synchronized void reviveSquad(boolean payCoins) {
        if (payCoins) {
            // The paid path checks and deducts coins; the ad path passes false and skips this.
            if (walletCoins < config.reviveCoinsCost) {
                showToast("Need " + config.reviveCoinsCost + " AGS! Get Coins in Store!");
                return;
            }
            walletCoins -= config.reviveCoinsCost;
            saveProgress();
        }
        reviveUsedThisRun = true;
        // Revive gives at least 6 troopers and at least the minigun; plasma is kept.
        squadCount = Math.max(6, startSquadSize() + 5);
        activeWeapon = Math.max(activeWeapon, WEAPON_MINIGUN);
        hitFlashTimer = 0.6f;
        for (int i = 0; i < stage.zombies.size(); i++) {
            StageEngine.ZombieUnit z = stage.zombies.get(i);
            // Clears the area within 11 units. Normal zombies die without score, and a boss is
            // pushed at least 12 ahead with hp cut to 78%, floored at 120, so 400 becomes 312.
            if (!z.dead && Math.abs(z.z - playerZ) < 11f) {
                if (z.isBoss) {
                    z.z = Math.max(z.z + 12f, playerZ + 12f);
                    z.hp = Math.max(120, (int) (z.hp * 0.78f));
                } else {
                    z.dead = true;
                    spawnExplosion(z.x, 0.8f, z.z, 0.2f, 0.85f, 1f, 8);
                }
            }
        }
        // The airstrike then also damages what is still ahead.
        triggerAirstrike();
        screen = SCREEN_PLAYING;
        showToast("SQUAD REVIVED! OVERCHARGE ACTIVE!");
        sound.playGateGood();
    }

    /**
     * Resets position and effects for the home backdrop. Unlike startStage, it leaves score, gate
     * pairs and screen as they are.
     */
    public synchronized void prepareHomePreview() {
        stage = StageEngine.buildStage(homeStageCursor);
        playerX = 0f;
        targetPlayerX = 0f;
        playerZ = 0f;
        squadCount = startSquadSize();
        activeWeapon = WEAPON_RIFLE;
        bullets.clear();
        particles.clear();
        floatTexts.clear();
        jetTimer = 0f;
        hitFlashTimer = 0f;
        muzzleTimer = 0f;
    }

    /**
     * Refused once the daily rewarded cap is used up. While on SCREEN_INTERSTITIAL, stepSimulation
     * counts this timer down, then grants the reward and moves to nextScreen.
     */
    public synchronized void startRewardedAd(int mode, int nextScreen) {
        if (monetization.getRemainingRewardedToday() <= 0) {
            showToast("Daily Rewarded Ad cap reached!");
            return;
        }
        activeAdMode = mode;
        // Cleared so stepSimulation grants this ad's reward exactly once.
        adRewardGranted = false;
        nextScreenAfterAd = nextScreen;
        // Simulated length of the ad in seconds.
        interstitialTimer = 3.2f;
        screen = SCREEN_INTERSTITIAL;
    }

    public synchronized void navigateWithAdBreak(final int targetScreen) {
        if (targetScreen == SCREEN_HOME) {
            // The home preview is reset before the screen changes, including when an ad plays
            // first.
            prepareHomePreview();
        }
        if (pendingInterstitial && !monetization.areAdsRemoved()) {
            pendingInterstitial = false;
            // The screen changes only in the callback once the interstitial finishes; until then
            // the current screen stays.
            AgsAdMobHelper.showInterstitial(null, new Runnable() {
                @Override
                public void run() {
                    screen = targetScreen;
                }
            });
        } else {
            pendingInterstitial = false;
            screen = targetScreen;
        }
    }

    /**
     * Advances the world by dt seconds. Splash and interstitial screens run only their timers;
     * gameplay runs only on SCREEN_PLAYING with a stage. A wipe-out returns early, and a clear
     * ends the frame on the victory screen.
     */
    public synchronized void stepSimulation(float dt) {
        animTime += dt;
        // Display timers tick on every screen, before the early returns below.
        if (toastTimer > 0f) toastTimer = Math.max(0f, toastTimer - dt);
        if (hitFlashTimer > 0f) hitFlashTimer = Math.max(0f, hitFlashTimer - dt);
        if (muzzleTimer > 0f) muzzleTimer = Math.max(0f, muzzleTimer - dt);

        if (screen == SCREEN_SPLASH) {
            splashTimer -= dt;
            if (splashTimer <= 0f) {
                // Goes to onboarding until it has been marked as seen.
                screen = onboardingSeen ? SCREEN_HOME : SCREEN_ONBOARDING;
            }
            return;
        }
        if (screen == SCREEN_INTERSTITIAL) {
            interstitialTimer -= dt;
            // A finished ad counts once against the daily cap and grants its mode's reward.
            if (interstitialTimer <= 0f && !adRewardGranted) {
                adRewardGranted = true;
                monetization.markRewardedAdWatched();
                // reviveSquad sets screen to PLAYING, but the assignment below then replaces it
                // with nextScreenAfterAd.
                if (activeAdMode == AD_MODE_REVIVE) {
                    reviveSquad(false);
                } else if (activeAdMode == AD_MODE_SHOP_COINS) {
                    walletCoins += monetization.getRewardedAdCoins();
                    saveProgress();
                } else if (activeAdMode == AD_MODE_VICTORY_2X && !victoryDoubleClaimed) {
                    victoryDoubleClaimed = true;
                    walletCoins += lastEarnedCoins;
                    saveProgress();
                }
                screen = nextScreenAfterAd;
            }
            return;
        }
        if (screen != SCREEN_PLAYING || stage == null) return;

        // Player lane smoothing
        targetPlayerX = Math.max(-2.95f, Math.min(2.95f, targetPlayerX));
        // Skin 1 eases faster. The min(1, ...) stops overshoot on long frames; at 11.5 and dt
        // 0.016 the squad closes 18.4% of the gap.
        float lerpSpeed = selectedSkin == 1 ? 14f : 11.5f;
        playerX += (targetPlayerX - playerX) * Math.min(1f, lerpSpeed * dt);

        // Speed grows 0.08 per level, capped at +3.5, which is reached from level 44.
        float baseSpeed = config.runSpeed + Math.min(3.5f, stage.levelNumber * 0.08f);
        // In the last 22 units the squad crawls at 14% speed and stops 5 short of the end, so a
        // living boss can be fought there.
        if (playerZ < stage.totalLength - 22f) {
            playerZ += baseSpeed * dt;
        } else {
            playerZ += baseSpeed * 0.14f * dt;
            if (playerZ > stage.totalLength - 5f) playerZ = stage.totalLength - 5f;
        }

        if (jetTimer > 0f) {
            jetTimer -= dt;
            jetZ += 34f * dt;
        }

        if (overdriveTimer > 0f) overdriveTimer = Math.max(0f, overdriveTimer - dt);
        if (comboTimer > 0f) {
            comboTimer = Math.max(0f, comboTimer - dt);
            if (comboTimer <= 0f) comboCount = 0;
        }

        // Continuous volley
        float wepMul = activeWeapon == WEAPON_MINIGUN ? 1.95f
                : activeWeapon == WEAPON_PLASMA ? 1.55f
                : activeWeapon == WEAPON_SMG ? 1.45f
                : activeWeapon == WEAPON_SHOTGUN ? 0.92f : 1.0f;
        // Overdrive multiplies the fire rate by 1.85.
        float ovMul = overdriveTimer > 0f ? 1.85f : 1f;
        // With baseFireRate 4, rateLv 3 and the minigun, (4 + 1.6) × 1.95 gives 10.92 shots per
        // second.
        float fireRate = (config.baseFireRate + (rateLv - 1) * 0.8f) * wepMul * ovMul;
        shootCooldown -= dt;
        if (shootCooldown <= 0f && squadCount > 0) {
            // Rates below 2 are treated as 2, so volleys are at most 0.5 s apart; 10.92 gives
            // about 0.092 s.
            shootCooldown = 1f / Math.max(2f, fireRate);
            fireSquadVolley();
        }

        // Bullets
        Iterator<Bullet> bit = bullets.iterator();
        // Each bullet moves first, expires at life 0, and otherwise is removed on its first hit.
        while (bit.hasNext()) {
            Bullet b = bit.next();
            b.life -= dt;
            b.x += b.vx * dt;
            b.z += b.vz * dt;
            if (b.life <= 0f) {
                bit.remove();
                continue;
            }
            if (handleBulletCollisions(b)) bit.remove();
        }

        // Gates (sliding + passage checks)
        for (int i = 0; i < stage.gates.size(); i++) {
            // Moving gates swing on a sine while untriggered; left gates stay within -2.85..-1.75
            // and right ones, baseX 0 included, within 1.75..2.85.
            StageEngine.MathGate g = stage.gates.get(i);
            if (g.flashTimer > 0f) g.flashTimer = Math.max(0f, g.flashTimer - dt);
            if (!g.triggered && g.oscAmp > 0.01f) {
                g.x = g.baseX + (float) Math.sin(animTime * g.oscSpeed + g.oscPhase) * g.oscAmp;
                if (g.baseX < 0f) {
                    g.x = Math.max(-2.85f, Math.min(-1.75f, g.x));
                } else {
                    g.x = Math.max(1.75f, Math.min(2.85f, g.x));
                }
            }
            // Only one gate of each pair can apply.
            if (g.triggered || triggeredPairs.contains(g.pairId)) continue;
            // Fires within 0.95 in z and within 56% of the gate width in x; a width of 2 allows
            // 1.12 either side.
            if (Math.abs(g.z - playerZ) < 0.95f && Math.abs(g.x - playerX) <= g.width * 0.56f) {
                g.triggered = true;
                triggeredPairs.add(g.pairId);
                boolean good = g.isBeneficial();
                int before = squadCount;
                squadCount = g.applyToSquad(squadCount);
                int delta = squadCount - before;
                addFloatText(g.x, 2.1f, g.z, good ? ("SQUAD " + g.label() + "!") : ("TRAP " + g.label()), good ? 0xFF38BDF8 : 0xFFF87171);
                if (good) {
                    sound.playGateGood();
                    // At least 10 points, else 25 per trooper gained; +4 gives 100.
                    runScore += Math.max(10, delta * 25);
                    addOverdrive(12f);
                    spawnExplosion(playerX, 1f, playerZ, 0.2f, 0.85f, 1f, 12);
                } else {
                    sound.playGateBad();
                    if (vibOn && feedback != null) feedback.onVibrate(45);
                    spawnExplosion(playerX, 1f, playerZ, 1f, 0.3f, 0.3f, 10);
                }
                // Ends the frame so no more hits apply after the run is lost.
                if (squadCount <= 0) {
                    onSquadWipedOut();
                    return;
                }
            }
        }

        // Explosive crates
        for (int i = 0; i < stage.barrels.size(); i++) {
            // Crate flashes tick even for destroyed crates; running into an intact crate destroys
            // it and costs a fixed 2 troopers.
            StageEngine.BarrelTarget br = stage.barrels.get(i);
            if (br.hitFlash > 0f) br.hitFlash = Math.max(0f, br.hitFlash - dt);
            if (br.destroyed) continue;
            if (Math.abs(br.z - playerZ) < 1.15f && Math.abs(br.x - playerX) < 1.15f) {
                br.destroyed = true;
                int loss = 2;
                squadCount = Math.max(0, squadCount - loss);
                hitFlashTimer = 0.25f;
                sound.playGateBad();
                spawnExplosion(br.x, 0.9f, br.z, 1f, 0.5f, 0.1f, 14);
                addFloatText(br.x, 2f, br.z, "-" + loss + " CRASH!", 0xFFF97316);
                if (squadCount <= 0) {
                    onSquadWipedOut();
                    return;
                }
            }
        }

        // Emptied for this frame's boss summons.
        pendingSpawns.clear();
        boolean bossPresent = false;
        for (int i = 0; i < stage.zombies.size(); i++) {
            StageEngine.ZombieUnit z = stage.zombies.get(i);
            if (z.dead) continue;
            if (z.isBoss) {
                bossPresent = true;
            }
            if (z.hitFlash > 0f) z.hitFlash = Math.max(0f, z.hitFlash - dt);
            float dz = z.z - playerZ;
            // Zombies move only from 36 ahead to 1.5 behind; their sideways pull per second is
            // capped at 2.6 for runners, 1.25 for bosses and 1.6 for others.
            if (dz < 36f && dz > -1.5f) {
                z.z -= z.speed * dt;
                float pull = playerX - z.x;
                float maxLat = z.isRunner ? 2.6f : (z.isBoss ? 1.25f : 1.6f);
                z.x += Math.max(-maxLat, Math.min(maxLat, pull)) * dt;
            }

            // Boss summon
            if (z.isBoss && dz < 32f && dz > 2f && stage.levelNumber >= 2) {
                // From level 2, a boss 2 to 32 units ahead summons on a timer; the interval
                // shrinks 0.05 per level, down to 1.8 s.
                z.summonTimer -= dt;
                if (z.summonTimer <= 0f) {
                    z.summonTimer = Math.max(1.8f, 3.3f - stage.levelNumber * 0.05f);
                    // No summons once the stage holds 90 units, dead ones included.
                    if (stage.zombies.size() < 90) {
                        // Add hp grows 34% per level; level 5 gives round(28 × 2.36) = 66. The two
                        // adds sit 1.7 to each side, clamped to ±2.6, and 2.2 nearer the player.
                        int hp = Math.round(28f * (1f + (stage.levelNumber - 1) * 0.34f));
                        pendingSpawns.add(new StageEngine.ZombieUnit(Math.max(-2.6f, z.x - 1.7f), z.z - 2.2f, hp, 2.9f, false, false, true, false));
                        pendingSpawns.add(new StageEngine.ZombieUnit(Math.min(2.6f, z.x + 1.7f), z.z - 2.2f, hp, 2.9f, false, false, true, false));
                        addFloatText(z.x, 3.6f, z.z, "TITAN SUMMON!", 0xFFFB7185);
                    }
                }
            }

            // Contact radius is 1.95 for bosses, 1.25 for shields and 0.95 otherwise, with 0.45
            // extra sideways.
            float hitRadius = z.isBoss ? 1.95f : (z.isShield ? 1.25f : 0.95f);
            if (Math.abs(z.z - playerZ) < hitRadius && Math.abs(z.x - playerX) < hitRadius + 0.45f) {
                int dmg;
                // A boss takes a third of the squad, at least 2; 12 troopers lose 4.
                if (z.isBoss) dmg = Math.max(2, squadCount / 3);
                else if (z.isShield) dmg = 3;
                else if (z.isBrute) dmg = 2;
                else dmg = 1;
                squadCount = Math.max(0, squadCount - dmg);
                hitFlashTimer = 0.28f;
                sound.playGateBad();
                if (vibOn && feedback != null) feedback.onVibrate(50);
                spawnExplosion(z.x, 0.9f, z.z, 0.95f, 0.2f, 0.25f, 12);
                addFloatText(z.x, 2.2f, z.z, "-" + dmg + " SQUAD!", 0xFFEF4444);
                // A normal zombie dies on contact. A boss is thrown back to 7.5 ahead and loses 40
                // hp, floored at 40, which can trigger enrage.
                if (!z.isBoss) {
                    z.dead = true;
                } else {
                    z.z = playerZ + 7.5f;
                    z.hp = Math.max(40, z.hp - 40);
                    checkBossEnrage(z);
                }
                if (squadCount <= 0) {
                    onSquadWipedOut();
                    return;
                }
                continue;
            }

            // A boss that slips past the squad is pushed back ahead of it
            if (z.isBoss && z.z <= playerZ + 1.8f) {
                // Reached only when the contact test missed, for example a boss more than 2.4 to
                // the side.
                z.z = playerZ + 6.8f;
                spawnExplosion(z.x, 0.7f, z.z, 0.4f, 0.8f, 1f, 8);
                addFloatText(playerX, 2.5f, playerZ + 2f, "DODGED!", 0xFF38BDF8);
                continue;
            }

            // Normal zombies 3.5 behind are culled without score or kill count.
            if (z.z < playerZ - 3.5f && !z.isBoss) {
                z.dead = true;
            }
        }

        if (!pendingSpawns.isEmpty()) {
            // Summons join the list only after the pass.
            stage.zombies.addAll(pendingSpawns);
            pendingSpawns.clear();
        }

        // Particles
        Iterator<Particle> pit = particles.iterator();
        // Gravity is 14 units per second squared; at y 0.05 particles bounce back at 30% of their
        // speed.
        while (pit.hasNext()) {
            Particle p = pit.next();
            p.life -= dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.z += p.vz * dt;
            p.vy -= dt * 14f;
            if (p.y < 0.05f) {
                p.y = 0.05f;
                p.vy = -p.vy * 0.3f;
            }
            if (p.life <= 0f) pit.remove();
        }

        Iterator<FloatText> fit = floatTexts.iterator();
        while (fit.hasNext()) {
            FloatText ft = fit.next();
            ft.life -= dt;
            ft.y += dt * 1.6f;
            if (ft.life <= 0f) fit.remove();
        }

        // Boss music plays while a living boss is on the stage and the squad is within 46 of the
        // end.
        sound.setBossIntensity(screen == SCREEN_PLAYING && bossPresent && playerZ >= stage.totalLength - 46f);

        // Victory
        if (!bossPresent && playerZ >= stage.totalLength - 18f) {
            // Runs once no living boss remains and the squad is within 18 of the end;
            // onStageCleared moves to VICTORY, so later frames stop at the screen check.
            sound.setBossIntensity(false);
            onStageCleared();
        }
    }

    private void fireSquadVolley() {
        muzzleTimer = 0.07f;
        // One pellet per two troopers, rounded up, from 1 to 7; the shotgun adds 2, up to 9.
        int pellets = Math.min(7, Math.max(1, (squadCount + 1) / 2));
        // Damage boost grows with the square root of extra troopers, capped at +2.4, which is
        // reached at 41 troopers.
        double pelletBoost = 1.0 + Math.min(2.4, Math.sqrt(Math.max(0, squadCount - 1)) * 0.38);
        // Squad 9, dmgLv 2, rifle, plain skin and no overdrive: 4.4 × 2.075 = 9.13, rounded to 9;
        // damage is never below 2.
        int baseDmg = Math.max(2, (int) Math.round((3 + (dmgLv - 1) * 1.4 + activeWeapon * 1.6) * (selectedSkin == 2 ? 1.15 : 1.0) * (overdriveTimer > 0f ? 1.35 : 1.0) * pelletBoost));
        // Spread width grows 0.14 per trooper up to 8 troopers; 9 troopers give 1.47.
        float spreadX = Math.min(2.2f, 0.35f + Math.min(8, squadCount) * 0.14f);
        boolean spread = activeWeapon == WEAPON_SHOTGUN;
        if (spread) {
            pellets += 2;
            pellets = Math.min(9, pellets);
        }
        for (int i = 0; i < pellets; i++) {
            Bullet b = new Bullet();
            // t runs evenly from -1 to 1 across the pellets, and 0 for a single pellet.
            float t = pellets == 1 ? 0f : (((float) i / (pellets - 1)) - 0.5f) * 2f;
            b.x = playerX + t * spreadX * 0.55f;
            b.y = 0.85f;
            b.z = playerZ + 0.9f;
            // Only the shotgun gives pellets sideways speed, so the other weapons fire parallel
            // lines.
            b.vx = spread ? t * 2.2f : 0f;
            // Plasma and overdrive shots fly 46 instead of 38 units per second.
            b.vz = 38f + (activeWeapon == WEAPON_PLASMA || overdriveTimer > 0f ? 8f : 0f);
            b.dmg = baseDmg;
            b.style = overdriveTimer > 0f ? 2 : activeWeapon == WEAPON_PLASMA ? 1 : activeWeapon == WEAPON_MINIGUN ? 2 : 0;
            bullets.add(b);
        }
        sound.playShot(activeWeapon);
    }

    /**
     * Tests crates, then zombies, then gates; the first hit takes the bullet's effect and returns
     * true so the caller removes it. It returns false when nothing is hit.
     */
    private boolean handleBulletCollisions(Bullet b) {
        // Crates
        for (int i = 0; i < stage.barrels.size(); i++) {
            StageEngine.BarrelTarget br = stage.barrels.get(i);
            if (br.destroyed) continue;
            // Stacked crates are wider: 1.28 instead of 1.0.
            float hx = br.stackCount > 1 ? 1.28f : 1.0f;
            if (Math.abs(b.z - br.z) < 1.15f && Math.abs(b.x - br.x) < hx) {
                br.hp -= b.dmg;
                br.hitFlash = 0.1f;
                spawnExplosion(b.x, 0.9f, b.z, 1f, 0.7f, 0.2f, 2);
                if (br.hp <= 0) {
                    br.destroyed = true;
                    runScore += 90;
                    sound.playBarrelBreak();
                    // Breaking a crate adds 90 score, progress on quest index 1, 20 overdrive, and
                    // then its reward.
                    retention.addQuestProgress(1, 1);
                    addOverdrive(20f);
                    applyBarrelReward(br);
                    spawnExplosion(br.x, 1f, br.z, 1f, 0.55f, 0.1f, 16);
                }
                return true;
            }
        }
        // Zombies
        for (int i = 0; i < stage.zombies.size(); i++) {
            StageEngine.ZombieUnit z = stage.zombies.get(i);
            if (z.dead) continue;
            if (Math.abs(b.z - z.z) < (z.radius + 0.55f) && Math.abs(b.x - z.x) < (z.radius + 0.45f)) {
                int dmgToApply = b.dmg;
                if (z.isShield) {
                    // Shields take 75% and bosses from level 2 take 80% outside overdrive, never
                    // below 1; 9 damage becomes 6 on a shield.
                    dmgToApply = Math.max(1, (int) (b.dmg * 0.75f));
                } else if (z.isBoss && stage.levelNumber >= 2 && overdriveTimer <= 0f) {
                    dmgToApply = Math.max(1, (int) (b.dmg * 0.80f));
                }
                z.hp -= dmgToApply;
                z.hitFlash = 0.08f;
                // Hits push targets back a little: least for a boss, still less once it is
                // enraged.
                z.z += z.isBoss ? (z.enraged ? 0.003f : 0.008f) : (z.isShield ? 0.05f : 0.14f); // boss shrug-off
                // Called after each hit so a boss enrages the moment its hp drops to half.
                checkBossEnrage(z);
                spawnExplosion(b.x, 0.9f, b.z, 0.4f, 0.95f, 0.4f, 2);
                if (z.hp <= 0) {
                    z.dead = true;
                    runKills++;
                    comboCount++;
                    comboTimer = 2.4f;
                    addOverdrive(z.isBoss ? 50f : 6f);
                    // Combo bonus is 3 per chained kill, capped at 60 from 20 kills on.
                    int comboBonus = Math.min(60, comboCount * 3);
                    runScore += (z.isBoss ? 800 : (z.isShield ? 140 : (z.isBrute ? 80 : 30))) + comboBonus;
                    spawnExplosion(z.x, 1f, z.z, 0.3f, 0.95f, 0.5f, z.isBoss ? 36 : 8);
                    if (z.isBoss) {
                        retention.addQuestProgress(2, 1);
                        addFloatText(z.x, 3.2f, z.z, "TITAN DEFEATED!", 0xFFFACC15);
                    }
                }
                return true;
            }
        }
        // Gates
        for (int i = 0; i < stage.gates.size(); i++) {
            StageEngine.MathGate g = stage.gates.get(i);
            if (g.triggered) continue;
            if (Math.abs(b.z - g.z) < 0.7f && Math.abs(b.x - g.x) <= g.width * 0.52f) {
                // Gates absorb at least 3 damage per shot. Flag bits are checked highest first: 4
                // gives the flip effects, quest index 0 and 35 overdrive, 2 the boost text, and 1
                // a click.
                int flags = g.absorbShot(Math.max(3, b.dmg));
                if ((flags & 4) != 0) {
                    sound.playGateFlip();
                    retention.addQuestProgress(0, 1);
                    addOverdrive(35f);
                    addFloatText(g.x, 2.4f, g.z, "FLIPPED " + g.label() + "!", 0xFF38BDF8);
                } else if ((flags & 2) != 0) {
                    sound.playGateFlip();
                    addFloatText(g.x, 2.4f, g.z, "BOOSTED " + g.label() + "!", 0xFFFACC15);
                } else if ((flags & 1) != 0) {
                    sound.playClick();
                }
                return true;
            }
        }
        return false;
    }

    private void applyBarrelReward(StageEngine.BarrelTarget br) {
        // Applies a broken crate's reward. Weapon pickups only upgrade, except plasma, which
        // always replaces the current weapon.
        switch (br.rewardType) {
            case StageEngine.REWARD_WEAPON_SMG:
                activeWeapon = Math.max(activeWeapon, WEAPON_SMG);
                addFloatText(br.x, 2.2f, br.z, "UNLOCKED DUAL SMG!", 0xFF38BDF8);
                break;
            case StageEngine.REWARD_WEAPON_SHOTGUN:
                activeWeapon = Math.max(activeWeapon, WEAPON_SHOTGUN);
                addFloatText(br.x, 2.2f, br.z, "TRIPLE SHOTGUN!", 0xFF60A5FA);
                break;
            case StageEngine.REWARD_WEAPON_MINIGUN:
                activeWeapon = Math.max(activeWeapon, WEAPON_MINIGUN);
                addFloatText(br.x, 2.2f, br.z, "HEAVY MINIGUN!", 0xFFFBBF24);
                break;
            case StageEngine.REWARD_WEAPON_PLASMA:
                activeWeapon = WEAPON_PLASMA;
                addFloatText(br.x, 2.2f, br.z, "TWIN PLASMA LASER!", 0xFF22D3EE);
                break;
            case StageEngine.REWARD_AIRSTRIKE:
                triggerAirstrike();
                addFloatText(br.x, 2.4f, br.z, "AIR STRIKE INCOMING!", 0xFFFACC15);
                break;
            case StageEngine.REWARD_GOLD_VAULT:
                // Vault coins are saved at once, so they are kept even if the run is lost.
                walletCoins += 4;
                saveProgress();
                addFloatText(br.x, 2.2f, br.z, "+4 AGS VAULT!", 0xFFFACC15);
                break;
            case StageEngine.REWARD_TNT:
                sound.playAirstrike();
                addFloatText(br.x, 2.2f, br.z, "TNT SHOCKWAVE!", 0xFFFB923C);
                for (int i = 0; i < stage.zombies.size(); i++) {
                    StageEngine.ZombieUnit z = stage.zombies.get(i);
                    if (z.dead) continue;
                    // TNT hits every living zombie within 12 of the crate: 100 + 22 × dmgLv
                    // normally, and for a boss the smaller of an eighth of its max hp and 160 + 18
                    // × dmgLv. These kills give no score or combo.
                    if (Math.abs(z.z - br.z) < 12f) {
                        int dmgTnt = z.isBoss ? Math.min(z.maxHp / 8, 160 + dmgLv * 18) : 100 + dmgLv * 22;
                        z.hp -= dmgTnt;
                        z.hitFlash = 0.22f;
                        checkBossEnrage(z);
                        if (z.hp <= 0) {
                            z.dead = true;
                            runKills++;
                            spawnExplosion(z.x, 0.8f, z.z, 1f, 0.45f, 0.1f, 8);
                        }
                    }
                }
                break;
            default:
                // Any other reward adds bonusValue troopers, or 4 when bonusValue is not positive.
                int add = br.bonusValue > 0 ? br.bonusValue : 4;
                squadCount += add;
                addFloatText(br.x, 2.2f, br.z, "+" + add + " REINFORCEMENTS!", 0xFF34D399);
                break;
        }
    }

    private void triggerAirstrike() {
        // Hits every living zombie from 2 behind to 44 ahead, normal ones for 140 + 30 × dmgLv. A
        // boss takes the smaller of 20% of its max hp and 260 + 45 × dmgLv; dmgLv 3 against 2000
        // max hp gives min(400, 395) = 395.
        jetTimer = 2.1f;
        jetZ = playerZ - 8f;
        sound.playAirstrike();
        for (int i = 0; i < stage.zombies.size(); i++) {
            StageEngine.ZombieUnit z = stage.zombies.get(i);
            if (z.dead) continue;
            if (z.z > playerZ - 2f && z.z < playerZ + 44f) {
                int blow = z.isBoss ? Math.min((int) (z.maxHp * 0.20f), 260 + dmgLv * 45) : (140 + dmgLv * 30);
                z.hp -= blow;
                z.hitFlash = 0.25f;
                checkBossEnrage(z);
                spawnExplosion(z.x, 1f, z.z, 1f, 0.55f, 0.08f, 6);
                if (z.hp <= 0) {
                    z.dead = true;
                    runKills++;
                    runScore += z.isBoss ? 800 : 35;
                    if (z.isBoss) {
                        retention.addQuestProgress(2, 1);
                    }
                }
            }
        }
    }

    private void checkBossEnrage(StageEngine.ZombieUnit boss) {
        // Enrage fires once, only for a living boss at or below half its max hp.
        if (boss == null || !boss.isBoss || boss.enraged || boss.hp <= 0 || boss.hp > boss.maxHp / 2 || stage == null) {
            return;
        }
        boss.enraged = true;
        // Enrage makes the boss 32% faster.
        boss.speed *= 1.32f;
        boss.hitFlash = 0.45f;
        sound.playGateBad();
        addFloatText(boss.x, 3.8f, boss.z, "TITAN ENRAGED!!", 0xFFF43F5E);
        spawnExplosion(boss.x, 1.4f, boss.z, 1f, 0.25f, 0.25f, 18);
        // The cap is checked once before adding three, so the list can pass 90. The adds sit at x
        // - 1.5, x and x + 1.5, clamped to ±2.6, and 2 nearer the player.
        if (stage.zombies.size() < 90) {
            // Add hp grows 36% per level; level 5 gives round(36 × 2.44) = 88.
            int hp = Math.round(36f * (1f + (stage.levelNumber - 1) * 0.36f));
            for (int i = -1; i <= 1; i++) {
                stage.zombies.add(new StageEngine.ZombieUnit(
                        Math.max(-2.6f, Math.min(2.6f, boss.x + i * 1.5f)),
                        boss.z - 2f,
                        hp, 2.85f, false, false, true, false));
            }
        }
    }

    private void onSquadWipedOut() {
        sound.playDefeat();
        if (vibOn && feedback != null) feedback.onVibrate(140);
        // The first wipe-out offers a revive; after one was used, the run is recorded as lost with
        // a duration of at least 3 s.
        if (!reviveUsedThisRun) {
            screen = SCREEN_REVIVE;
        } else {
            long dur = Math.max(3000, System.currentTimeMillis() - runStartMs);
            retention.onStageFinished(stage.levelNumber, false, runScore, (int) (dur / 1000L));
            pendingInterstitial = monetization.recordStageAndCheckInterstitial();
            screen = SCREEN_GAMEOVER;
        }
    }

    private void onStageCleared() {
        // Stars come from survivors: 12 or more give 3, 5 to 11 give 2, and fewer give 1.
        int levelNumber = stage.levelNumber;
        int remaining = squadCount;
        int stars;
        if (remaining >= 12) {
            stars = 3;
        } else if (remaining >= 5) {
            stars = 2;
        } else {
            stars = 1;
        }
        int coins = config.computeStageWinCoins(levelNumber, stars);
        lastBaseCoins = config.baseCoinsPerWin;
        lastStarCoins = config.bonusCoinsPerStar * stars;
        lastTierBonusCoins = coins - lastBaseCoins - lastStarCoins;
        lastEarnedStars = stars;
        lastEarnedCoins = coins;
        walletCoins += coins;
        // Survivors add 40 each and the level adds 100 per number; 8 survivors on level 6 add 920.
        runScore += remaining * 40 + levelNumber * 100;
        if (runScore > highScore) {
            highScore = runScore;
            // A new best score refreshes the player's rank on whichever board is shown.
            if (!lbFromServer) {
                buildLocalSimulatedSpotlight(lbPeriod);
            } else {
                computeLocalMyRank();
            }
        }
        // Only clearing the highest unlocked stage unlocks the next one.
        if (levelNumber >= unlockedStage) {
            unlockedStage = levelNumber + 1;
        }
        homeStageCursor = Math.min(unlockedStage, levelNumber + 1);
        int prevStars = getStageStars(levelNumber);
        // Stars are stored only when they beat the stage's previous best.
        if (stars > prevStars) {
            prefs.edit().putInt("stars_lv_" + levelNumber, stars).apply();
        }
        saveProgress();
        sound.playVictory();
        pendingInterstitial = monetization.recordStageAndCheckInterstitial();
        screen = SCREEN_VICTORY;
        // Reported duration is at least 5 s.
        long dur = Math.max(5000, System.currentTimeMillis() - runStartMs);
        retention.onStageFinished(levelNumber, true, runScore, (int) (dur / 1000L));
        if (feedback != null) {
            feedback.onStageVictory(levelNumber, stars, coins, runScore, dur);
        }
    }

    private void addFloatText(float x, float y, float z, String text, int color) {
        // Drops the oldest label once there are more than 14, so at most 15 remain.
        if (floatTexts.size() > 14) floatTexts.remove(0);
        FloatText ft = new FloatText();
        ft.x = x;
        ft.y = y;
        ft.z = z;
        ft.text = text;
        ft.color = color;
        floatTexts.add(ft);
    }

    public void spawnExplosion(float x, float y, float z, float r, float g, float b, int count) {
        for (int i = 0; i < count; i++) {
            // Drops the oldest particle once there are more than 120, so large bursts keep only
            // the newest 121.
            if (particles.size() > 120) particles.remove(0);
            Particle p = new Particle();
            p.x = x;
            p.y = y;
            p.z = z;
            // Random spread of ±3.25 sideways and forward, plus an upward kick of 2 to 7.2.
            p.vx = (rng.nextFloat() - 0.5f) * 6.5f;
            p.vy = rng.nextFloat() * 5.2f + 2f;
            p.vz = (rng.nextFloat() - 0.5f) * 6.5f;
            p.size = 0.14f + rng.nextFloat() * 0.16f;
            p.life = 0.35f + rng.nextFloat() * 0.35f;
            p.maxLife = p.life;
            p.r = r;
            p.g = g;
            p.b = b;
            particles.add(p);
        }
    }

    // ---------- 2D projection for labels & bars ----------
    public boolean project(float x, float y, float z, float[] out) {
        // Maps a world point to screen pixels through vpMatrix; it returns false when the point
        // cannot be placed.
        float[] in = {x, y, z, 1f};
        float[] res = new float[4];
        Matrix.multiplyMV(res, 0, vpMatrix, 0, in, 0);
        float w = res[3];
        // A small or negative w means the point is at or behind the camera plane.
        if (w <= 0.1f) return false;
        float ndcX = res[0] / w;
        float ndcY = res[1] / w;
        // Allows 30% beyond the screen edge so labels near it still show.
        if (ndcX < -1.3f || ndcX > 1.3f || ndcY < -1.3f || ndcY > 1.3f) return false;
        out[0] = ((ndcX * 0.5f) + 0.5f) * viewportW;
        // Screen y grows downward, so NDC y is flipped; NDC (0, 0) gives (540, 960) on the default
        // viewport.
        out[1] = (1f - ((ndcY * 0.5f) + 0.5f)) * viewportH;
        return true;
    }
}
