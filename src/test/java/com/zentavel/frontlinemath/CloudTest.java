/*
 * Runs GameWorld, AgsApiClient and CloudSyncJobService under Robolectric against a local HTTP
 * server started on a free port for each test. The main preferences point at that server and hold
 * a signed-in session. Work done on client threads is observed by polling with await. A second
 * client with its own preferences file acts as another player or device. The four tests cover the
 * launch merge with manual and background sync, the periodic job and its retry, the server
 * leaderboard and its cache, and the locally built board.
 */
package com.zentavel.frontlinemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ags.AgsServer;

/** Cloud save, the background sync job and the leaderboard, against the stand-in AGS server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * A fresh server is started per test and stopped in tearDown; several tests also stop it
     * midway to force network failures.
     */
    private HttpServer server;
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        server = AgsServer.start(0);
        ctx = RuntimeEnvironment.getApplication();
        // GameWorld and the job service pick up the session written to this file; that is what
        // makes them sync in these tests.
        prefs = ctx.getSharedPreferences("ags_frontline_math_v1", Context.MODE_PRIVATE);
        // commit is synchronous, so the URL and the session are in place before any client thread
        // starts.
        prefs.edit().putString("ags_base_url", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("ags_session_token", "token-ava").putString("ags_username", "Ava").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 250 tries, about 5 s, then asserts once more, so a timeout
        // fails with the condition still false.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** Another player (or device) talks to the server with its own client and token. */
    private JSONObject asPlayer(String token, String name, JSONObject progress, int score) throws Exception {
        // A separate preferences file per token keeps this client's dirty flag and board cache
        // apart from the world's.
        SharedPreferences p = ctx.getSharedPreferences("player-" + token, Context.MODE_PRIVATE);
        p.edit().putString("ags_base_url", prefs.getString("ags_base_url", "")).putString("ags_session_token", token)
                .putString("ags_username", name).commit();
        AgsApiClient client = new AgsApiClient(p);
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // Both outcomes set the reference, so await also ends on failure; an error shows up as an
        // empty JSON object.
        AgsApiClient.ApiCallback cb = new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) { reply.set(data); }
            @Override public void onError(String message) { reply.set(new JSONObject()); }
        };
        // A progress object means a sync push; null means a daily board read, which carries the
        // score because this client has a session.
        if (progress != null) client.syncGameProgress("frontline-math", progress, cb);
        else client.fetchChampionSpotlight("DAILY", score, true, cb);
        await(() -> reply.get() != null);
        return reply.get();
    }

    @Test
    public void syncPushesMergesBackAndFallsBackOffline() throws Exception {
        // The cloud save is seeded before the world exists, so the launch merge has something to
        // pull.
        asPlayer("token-ava", "Ava", new JSONObject("{\"unlockedStage\":7,\"localCoins\":900,\"unlockedSkinsMask\":4,"
                + "\"stageStars\":{\"3\":3},\"adsRemoved\":false}"), 0);

        // On launch the cloud save merges in without lowering anything local.
        GameWorld w = new GameWorld(ctx, null);
        // The world syncs on its own thread at launch; reading under its lock polls until the
        // merged stage appears.
        await(() -> { synchronized (w) { return w.unlockedStage == 7; } });
        assertEquals(900, w.walletCoins);
        // 0b101 is the cloud's 0b100 combined with the local 0b001, showing that skin bits are
        // merged rather than replaced.
        assertEquals(0b101, w.unlockedSkinsMask);
        assertEquals(3, w.getStageStars(3));
        assertFalse(w.api.isCloudDirty());

        w.highScore = 5000;
        // saveProgress stores a dirty snapshot, which is what the next sync has to clear.
        w.saveProgress();
        assertTrue(w.api.isCloudDirty());
        // The result of this sync is reported in toastBanner, which the next lines poll.
        w.syncCloudProgress(true, true);
        await(() -> w.toastBanner.startsWith("Synced!"));
        assertEquals("Synced! Stage 7 · 900 AGS", w.toastBanner);
        assertFalse(w.api.isCloudDirty());
        // Pushing an empty object returns the stored cloud save, which is how the high score is
        // read back.
        JSONObject cloud = asPlayer("token-ava", "Ava", new JSONObject("{}"), 0);
        assertEquals(5000, cloud.getJSONObject("saveData").getInt("highScore"));

        // A dirty save is flushed when the game goes to the background.
        w.walletCoins = 950;
        w.saveProgress();
        w.flushCloudOnBackground();
        await(() -> !w.api.isCloudDirty());
        assertEquals(950, asPlayer("token-ava", "Ava", new JSONObject("{}"), 0).getInt("gameCoins"));

        server.stop(0);
        w.syncCloudProgress(true, true);
        // With the server stopped the request fails, and the error text follows the "Sync failed:
        // " prefix.
        await(() -> w.toastBanner.startsWith("Sync failed: "));

        prefs.edit().remove("ags_session_token").commit();
        // Without a session token no request is made, so the banner is set at once and is checked
        // without await.
        w.syncCloudProgress(true, true);
        assertEquals("Offline mode — saved locally (950 AGS)", w.toastBanner);
    }

    @Test
    public void backgroundJobSyncsTheDirtySnapshot() throws Exception {
        CloudSyncJobService.schedulePeriodic(ctx);
        // The second call must not add a job; exactly one pending job with a twelve-hour interval
        // remains.
        CloudSyncJobService.schedulePeriodic(ctx);
        List<JobInfo> jobs = ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(12 * 60 * 60 * 1000L, jobs.get(0).getIntervalMillis());

        CloudSyncJobService job = Robolectric.setupService(CloudSyncJobService.class);
        AgsApiClient api = new AgsApiClient(prefs);
        api.savePendingSnapshot(new JSONObject("{\"unlockedStage\":9}"), false);
        // A snapshot saved without the dirty flag leaves the job nothing to do, so onStartJob
        // returns false.
        assertFalse(job.onStartJob(null));

        api.savePendingSnapshot(new JSONObject("{\"unlockedStage\":9}"), true);
        // true means the work continues on another thread, and the job reports jobFinished itself
        // once the sync ends.
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        // On success the job asks for no reschedule and the dirty flag is cleared.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertFalse(api.isCloudDirty());
        assertEquals(9, asPlayer("token-ava", "Ava", new JSONObject("{}"), 0).getJSONObject("saveData").getInt("unlockedStage"));

        // A failed sync keeps the snapshot dirty and asks for a retry.
        api.savePendingSnapshot(new JSONObject("{\"unlockedStage\":10}"), true);
        // The server is stopped before the new job instance runs, so its push fails.
        server.stop(0);
        CloudSyncJobService retry = Robolectric.setupService(CloudSyncJobService.class);
        assertTrue(retry.onStartJob(null));
        await(() -> shadowOf(retry).getIsJobFinished());
        // A failure asks the scheduler for a retry and leaves the snapshot marked dirty.
        assertTrue(shadowOf(retry).getIsRescheduleNeeded());
        assertTrue(api.isCloudDirty());
    }

    @Test
    public void leaderboardComesFromTheServerAndIsCached() throws Exception {
        // Another player posts a daily score of 3000 first, so the board has someone above the
        // signed-in player's 1200.
        asPlayer("token-kai", "Kai", null, 3000);
        prefs.edit().putInt("high_score", 1200).commit();
        GameWorld w = new GameWorld(ctx, null);
        // lbFromServer turns true once the launch fetch has been applied.
        await(() -> { synchronized (w) { return w.lbFromServer; } });
        assertFalse(w.lbLoading);
        // Two rows: the other player is champion, so the quote is not editable, and the signed-in
        // player is second and flagged as the current user.
        assertEquals(2, w.lbTop10.size());
        assertEquals("Kai", w.lbChampName);
        assertEquals("Kai", w.potdName);
        assertFalse(w.lbChampCanEdit);
        assertEquals("Ava", w.lbTop10.get(1).username);
        assertTrue(w.lbTop10.get(1).isCurrentUser);
        assertEquals(2, w.lbMyRank);
        assertTrue(w.lbMyInTop10);
        assertNotNull(w.api.getCachedSpotlight("DAILY"));
        // The reply is cached with its time, so it is not due for an automatic refresh for the
        // next five minutes.
        assertFalse(w.api.shouldAutoRefreshSpotlight("DAILY"));

        // With the server gone, a new session shows the cached board.
        server.stop(0);
        // The cached board is applied inside the constructor, which is why it is asserted without
        // await.
        GameWorld later = new GameWorld(ctx, null);
        assertTrue(later.lbFromServer);
        assertEquals("Kai", later.lbChampName);

        // A manual refresh that fails keeps the rows shown.
        later.loadSpotlight("DAILY", true, true);
        // A failed manual refresh shows the offline toast and leaves the two cached rows on
        // screen.
        await(() -> later.toastBanner.equals("Offline preview shown (server unreachable)"));
        assertEquals(2, later.lbTop10.size());
    }

    @Test
    public void localBoardPlacesAndEstimatesThePlayer() throws Exception {
        server.stop(0);
        GameWorld w = new GameWorld(ctx, null);
        w.highScore = 3500;
        // The board is built directly, without the server, with a high score of 3500.
        w.buildLocalSimulatedSpotlight("DAILY");
        assertFalse(w.lbFromServer);
        assertEquals(10, w.lbTop10.size());
        // Rank 4 puts the player at row index 3, below three bot rows.
        assertEquals(4, w.lbMyRank);
        assertTrue(w.lbTop10.get(3).isCurrentUser);
        assertEquals(1650, w.lbTop10.get(9).score);
        assertEquals(4800, w.potdScore);

        w.highScore = 440;
        w.buildLocalSimulatedSpotlight("DAILY");
        // Outside the top ten, a rank and the number of points still needed to enter it are both
        // reported.
        assertEquals(17, w.lbMyRank);
        assertEquals(901, w.lbPointsToTop10);
        assertFalse(w.lbMyInTop10);

        w.highScore = 99999;
        w.buildLocalSimulatedSpotlight("MONTHLY");
        // A score above every bot makes the player the champion, which makes the quote editable
        // and shows the player's name.
        assertEquals(1, w.lbMyRank);
        assertTrue(w.lbChampCanEdit);
        assertEquals("Ava", w.lbChampName);
        assertEquals("Reigning #1 Champion! Tap Edit to set your quote!", w.lbChampMsg);

        // Signed out, the board shows only bots and no rank; a server reply's rows are not the player's.
        prefs.edit().remove("ags_session_token").commit();
        w.buildLocalSimulatedSpotlight("DAILY");
        // Rank 0 stands for no rank.
        assertEquals(0, w.lbMyRank);
        assertTrue(w.lbTop10.get(0).isBot);
        w.applySpotlightJson(new JSONObject("{\"top10\":[{\"rank\":1,\"username\":\"Ava\",\"score\":7,\"isCurrentUser\":true}],"
                + "\"myRank\":{\"rank\":1}}"), "DAILY");
        assertTrue(w.lbFromServer);
        // With no session, the row's current-user flag from the reply is cleared and the reply's
        // myRank is ignored.
        assertFalse(w.lbTop10.get(0).isCurrentUser);
        assertEquals(0, w.lbMyRank);
    }
}
