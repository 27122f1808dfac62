/*
 * Hosts the game. onCreate builds the GameWorld with this activity as its feedback sink, its GL
 * renderer and its touch listener, places the GL view inside the banner wrapper and schedules the
 * periodic cloud sync. Each GL frame computes a clamped time step, advances the world and hands it
 * to MeshRenderer3D. Touches arrive on the UI thread and read or change the world only while
 * holding its monitor. The lifecycle callbacks pause and resume the GL view, the ads and the
 * music, and onStop asks the world to flush unsynced progress.
 */
package com.zentavel.frontlinemath;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Launcher: builds the world, the GL view that steps and draws it, the ad banner and the sync
 * job. Touch is the only input: drag to steer, tap to move on from a screen.
 */
public class MainActivity extends Activity implements GameWorld.UiFeedback, GLSurfaceView.Renderer, View.OnTouchListener {

    private static final String TAG = "FrontlineMath";

    /**
     * The world is shared by the UI thread, which handles touches, and the GL thread, which steps
     * and draws it.
     */
    GameWorld world;
    GLSurfaceView glView;
    private MeshRenderer3D renderer;
    /**
     * Written only on the GL thread; it is reset when a surface is created, so the first frame
     * gets a short step rather than the whole gap since startup.
     */
    private long lastFrameMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed both as the context and as the UiFeedback, so victories and
        // vibration requests come back to the methods at the end of this class.
        world = new GameWorld(this, this);
        boolean adsRemoved = world.monetization.areAdsRemoved();
        AgsAdMobHelper.init(this, adsRemoved);
        renderer = new MeshRenderer3D(this);
        glView = new GLSurfaceView(this);
        // The ES 2.0 context version has to be set before setRenderer, which is the call that
        // starts the GL thread.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(this);
        glView.setOnTouchListener(this);
        setContentView(AgsAdMobHelper.wrapWithBanner(this, glView, adsRemoved));
        // CloudTest shows that repeated calls leave a single pending job, so scheduling on every
        // create does not stack jobs.
        CloudSyncJobService.schedulePeriodic(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming the GL view restarts its render thread; frames, and with them simulation steps,
        // run only between onResume and onPause.
        glView.onResume();
        AgsAdMobHelper.onResume();
        world.sound.setMusicPaused(false);
    }

    @Override
    protected void onPause() {
        // The render thread is stopped before super.onPause, so the world is not stepped while the
        // activity is hidden.
        glView.onPause();
        AgsAdMobHelper.onPause();
        world.sound.setMusicPaused(true);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // CloudTest shows that this pushes a dirty save and clears the dirty flag once the server
        // accepts it.
        world.flushCloudOnBackground();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AgsAdMobHelper.onDestroy();
        world.sound.stopMusic();
        super.onDestroy();
    }

    // ---------- GL thread ----------

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time a fresh context is created, which is when the renderer
        // has to be set up.
        renderer.init();
        lastFrameMs = SystemClock.uptimeMillis();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        renderer.onResize(width, height, world);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        // Clamped to one 30 fps frame, so a stall cannot carry the squad or a bullet past a gate.
        float dt = Math.min(1f / 30f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        // The world is stepped before drawing, so each frame shows the state after this dt.
        world.stepSimulation(dt);
        renderer.render(world);
    }

    // ---------- Input ----------

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        // The world is locked because these touches run on the UI thread while the GL thread steps
        // and draws the same object.
        synchronized (world) {
            if (world.screen == GameWorld.SCREEN_PLAYING) {
                // For example, on a 1080-pixel-wide view a touch at x = 270 gives (0.5 - 0.25) *
                // 5.9 = 1.475. Math.max guards against a zero width before layout.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    // Screen right is world -x: the left edge steers to +2.95, the right to -2.95.
                    world.targetPlayerX = (0.5f - e.getX() / Math.max(1, v.getWidth())) * 5.9f;
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // Off the play screen, only a finger-up counts as a tap, so a drag that starts on
                // a menu does not fire on DOWN.
                onTap();
            }
        }
        // Returning true consumes the DOWN event, which Android requires before it will deliver
        // the later MOVE and UP events.
        return true;
    }

    /**
     * Runs with the world lock already held by onTouch; each case moves the game to the next
     * screen of its flow.
     */
    private void onTap() {
        switch (world.screen) {
            case GameWorld.SCREEN_ONBOARDING:
                // The flag is saved before leaving the screen, so a later launch goes from the
                // splash straight to home.
                world.onboardingSeen = true;
                world.saveProgress();
                world.screen = GameWorld.SCREEN_HOME;
                break;
            case GameWorld.SCREEN_HOME:
                world.startStage(world.homeStageCursor);
                break;
            case GameWorld.SCREEN_REVIVE:
                // GameWorldTest shows that a short wallet leaves the screen on REVIVE with a
                // toast, while enough coins switch it to PLAYING.
                world.reviveSquad(true);
                // Short of coins: a rewarded ad revives for free, unless today's cap is used up.
                if (world.screen == GameWorld.SCREEN_REVIVE) {
                    world.startRewardedAd(GameWorld.AD_MODE_REVIVE, GameWorld.SCREEN_PLAYING);
                }
                // The screen is still REVIVE only if the ad was refused as well, for example with
                // 99 coins and the daily cap used up; the tap then returns home through an ad
                // break.
                if (world.screen == GameWorld.SCREEN_REVIVE) {
                    world.navigateWithAdBreak(GameWorld.SCREEN_HOME);
                }
                break;
            case GameWorld.SCREEN_VICTORY:
            case GameWorld.SCREEN_GAMEOVER:
                world.navigateWithAdBreak(GameWorld.SCREEN_HOME);
                break;
            default:
                break;
        }
    }

    // ---------- UiFeedback ----------

    @Override
    public void onStageVictory(int level, int stars, int earnedCoins, int score, long durationMs) {
        // The duration is truncated to whole seconds, so 41,999 ms is logged as 41 s.
        Log.i(TAG, "Stage " + level + " cleared: " + stars + " stars, +" + earnedCoins + " AGS, score "
                + score + " in " + (durationMs / 1000L) + " s");
    }

    @Override
    public void onVibrate(int durationMs) {
        // The service can be absent, and the null check then skips vibrating; GameWorldTest
        // records 140 ms for a wipeout and 45 ms for a harmful gate.
        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vib != null) vib.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
