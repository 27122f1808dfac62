package com.zentavel.frontlinemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** The 3D scene and its label projection, and the sound effects and music. */
@RunWith(RobolectricTestRunner.class)
public class RenderAndSoundTest {

    /** Keeps the texture parameters and the matrices that the renderer hands to GL. */
    @Implements(GLES20.class)
    public static class RecordingGles extends ShadowGLES20 {
        static final Map<Integer, Integer> texParams = new HashMap<>();
        static final List<float[]> matrices = new ArrayList<>();

        @Implementation
        protected static void glTexParameteri(int target, int pname, int param) {
            texParams.put(pname, param);
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            matrices.add(Arrays.copyOfRange(value, offset, offset + 16));
        }
    }

    @Test
    @Config(shadows = RecordingGles.class)
    public void sceneIsDrawnAndLabelsProjectOntoTheScreen() {
        GameWorld w = new GameWorld(RuntimeEnvironment.getApplication(), null);
        MeshRenderer3D r = new MeshRenderer3D(RuntimeEnvironment.getApplication());
        r.init();
        r.onResize(1080, 1920, w);
        assertEquals(1080, w.viewportW);
        assertEquals(1920, w.viewportH);

        // A menu left open for a minute still has road under and ahead of the still player.
        w.screen = GameWorld.SCREEN_SPLASH;
        w.animTime = 60f;
        r.render(w);
        float near = Float.MAX_VALUE, far = -Float.MAX_VALUE;
        for (float[] m : RecordingGles.matrices) {
            if (m[0] == 8.2f && m[5] == 0.5f && m[13] == -0.25f) {
                near = Math.min(near, m[14]);
                far = Math.max(far, m[14]);
            }
        }
        assertTrue(near <= w.playerZ && far >= w.playerZ + 60f);

        w.startStage(1);
        for (int i = 0; i < 120; i++) {
            w.stepSimulation(1f / 30f);
            r.render(w);
        }
        // Gate labels are 256x160, so they clamp at the edges to stay complete without NPOT repeat.
        assertEquals(Integer.valueOf(GLES20.GL_CLAMP_TO_EDGE), RecordingGles.texParams.get(GLES20.GL_TEXTURE_WRAP_S));
        assertEquals(Integer.valueOf(GLES20.GL_CLAMP_TO_EDGE), RecordingGles.texParams.get(GLES20.GL_TEXTURE_WRAP_T));

        // Screen right is world -x in the run camera; points behind the camera are not shown.
        float[] out = new float[2];
        assertTrue(w.project(-1.9f, 1f, w.playerZ + 20f, out));
        assertTrue(out[0] > 540f && out[0] < 1080f);
        assertTrue(out[1] > 0f && out[1] < 1920f);
        assertTrue(w.project(1.9f, 1f, w.playerZ + 20f, out));
        assertTrue(out[0] < 540f && out[0] > 0f);
        assertFalse(w.project(0f, 1f, w.playerZ - 20f, out));
    }

    @Test
    public void effectsAndMusicFollowTheirSwitches() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] bgm = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> bgm[0] = player);
        GameWorld w = new GameWorld(RuntimeEnvironment.getApplication(), null);
        SoundEngine s = w.sound;
        assertTrue(bgm[0].isPlaying());
        assertEquals(0.36f, shadowOf(bgm[0]).getLeftVolume(), 0.001f);

        // The boss's stretch of the road turns the music up.
        w.startStage(1);
        w.stage.zombies.clear();
        w.stage.zombies.add(new StageEngine.ZombieUnit(2.8f, w.stage.totalLength, 100000, 0f, false, true));
        w.playerZ = w.stage.totalLength - 40f;
        w.stepSimulation(1f / 30f);
        assertEquals(0.52f, shadowOf(bgm[0]).getLeftVolume(), 0.001f);

        s.setMusicPaused(true);
        assertFalse(bgm[0].isPlaying());
        s.startMusic();
        assertFalse(bgm[0].isPlaying());
        s.setMusicPaused(false);
        assertTrue(bgm[0].isPlaying());
        s.setMusicMuted(true);
        assertFalse(bgm[0].isPlaying());
        s.setMusicPaused(false);
        assertFalse(bgm[0].isPlaying());
        s.setMusicMuted(false);
        assertTrue(bgm[0].isPlaying());
        MediaPlayer first = bgm[0];
        s.stopMusic();
        s.startMusic();
        assertNotSame(first, bgm[0]);
        assertTrue(bgm[0].isPlaying());

        Field f = SoundEngine.class.getDeclaredField("pool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(s));
        Thread.sleep(60);
        pool.clearPlayed();
        s.playGateGood();
        s.playShot(GameWorld.WEAPON_MINIGUN);
        // A second shot within 55 ms is dropped.
        s.playShot(0);
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_gate_good));
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_shot_heavy));
        assertFalse(pool.wasResourcePlayed(R.raw.sfx_shot));
        pool.clearPlayed();
        s.setMuted(true);
        s.playVictory();
        assertFalse(pool.wasResourcePlayed(R.raw.sfx_victory));
    }
}
