package com.zentavel.frontlinemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: the launcher activity runs the game from splash to the end of stage 1 by touch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesAndPlaysStageOneByTouch() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        GameWorld w = a.world;
        assertEquals(GameWorld.SCREEN_SPLASH, w.screen);
        FrameLayout content = (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(a.glView, content.getChildAt(0));
        assertTrue(content.getChildAt(1) instanceof AdView);
        assertEquals(1, ((JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        a.onSurfaceCreated(null, null);
        a.onSurfaceChanged(null, 1080, 1920);

        frames(a, 60);
        assertEquals(GameWorld.SCREEN_ONBOARDING, w.screen);
        tap(a, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(GameWorld.SCREEN_HOME, w.screen);
        tap(a, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(GameWorld.SCREEN_PLAYING, w.screen);
        assertEquals(1, w.stage.levelNumber);

        // A drag toward the right edge steers to world -x.
        tap(a, MotionEvent.ACTION_DOWN, 0.9f);
        tap(a, MotionEvent.ACTION_MOVE, 0.82f);
        frames(a, 30);
        assertTrue(w.playerX < -1f);

        for (int i = 0; i < 3000 && w.screen == GameWorld.SCREEN_PLAYING; i++) frames(a, 1);
        assertTrue("screen " + w.screen, w.screen == GameWorld.SCREEN_VICTORY || w.screen == GameWorld.SCREEN_REVIVE);
        controller.pause().stop().destroy();
    }

    @Test
    public void reviveTapPaysThenWatchesAnAdThenGivesUp() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onSurfaceCreated(null, null);
        GameWorld w = a.world;
        w.walletCoins = 100;
        for (int round = 0; round < 7; round++) {
            w.startStage(1);
            w.screen = GameWorld.SCREEN_REVIVE;
            tap(a, MotionEvent.ACTION_UP, 0.5f);
            if (round == 0) {
                assertEquals(GameWorld.SCREEN_PLAYING, w.screen);
                assertEquals(0, w.walletCoins);
            } else if (round <= 5) {
                // Short of coins: a rewarded ad revives for free, five times a day.
                assertEquals(GameWorld.SCREEN_INTERSTITIAL, w.screen);
                frames(a, 110);
                assertEquals(GameWorld.SCREEN_PLAYING, w.screen);
                assertTrue(w.reviveUsedThisRun);
            } else {
                assertEquals(GameWorld.SCREEN_HOME, w.screen);
            }
        }
        w.screen = GameWorld.SCREEN_GAMEOVER;
        tap(a, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(GameWorld.SCREEN_HOME, w.screen);
    }

    private static void frames(MainActivity a, int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            a.onDrawFrame(null);
        }
    }

    private static void tap(MainActivity a, int action, float xFraction) {
        a.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, a.glView.getWidth() * xFraction, 100f, 0));
    }
}
