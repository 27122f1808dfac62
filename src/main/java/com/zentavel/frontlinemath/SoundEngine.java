/*
 * Plays the game's audio: short effects through one SoundPool loaded at construction, and a
 * looping background track through a MediaPlayer created on first use. Effects and music have
 * separate mute flags, and music also has a pause flag; startMusic does nothing while either music
 * flag is set, so unmuting or unpausing restarts it only once both are clear. bossIntense selects
 * one of two music volumes, applied when the player is created and whenever the flag changes.
 * Errors from the audio APIs are swallowed, so a failed pool or player means silence rather than a
 * crash.
 */
package com.zentavel.frontlinemath;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * 音频引擎：SoundPool 处理短音效，MediaPlayer 处理 BGM。
 */
public class SoundEngine {
    private final Context appCtx;
    private SoundPool pool;
    private MediaPlayer bgmPlayer;

    /**
     * Sound ids returned by SoundPool.load; 0 means not loaded, and play skips any id of 0.
     */
    private int idShot = 0;
    private int idShotHeavy = 0;
    private int idGateGood = 0;
    private int idGateBad = 0;
    private int idGateFlip = 0;
    private int idBarrel = 0;
    private int idAirstrike = 0;
    private int idCoin = 0;
    private int idVictory = 0;
    private int idDefeat = 0;
    private int idClick = 0;

    private boolean sfxMuted = false;
    private boolean musicMuted = false;
    private boolean musicPaused = false;
    private boolean bossIntense = false;
    /**
     * Wall-clock time of the last shot that was actually played, used by the 55 ms throttle in
     * playShot.
     */
    private long lastShotMs = 0;

    public SoundEngine(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most 10 effects can sound at the same time.
            pool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(aa)
                    .build();
            // Loading is asynchronous, so an effect played before its load finishes may stay
            // silent.
            idShot = pool.load(appCtx, R.raw.sfx_shot, 1);
            idShotHeavy = pool.load(appCtx, R.raw.sfx_shot_heavy, 1);
            idGateGood = pool.load(appCtx, R.raw.sfx_gate_good, 1);
            idGateBad = pool.load(appCtx, R.raw.sfx_gate_bad, 1);
            idGateFlip = pool.load(appCtx, R.raw.sfx_gate_flip, 1);
            idBarrel = pool.load(appCtx, R.raw.sfx_barrel, 1);
            idAirstrike = pool.load(appCtx, R.raw.sfx_airstrike, 1);
            idCoin = pool.load(appCtx, R.raw.sfx_coin, 1);
            idVictory = pool.load(appCtx, R.raw.sfx_victory, 1);
            idDefeat = pool.load(appCtx, R.raw.sfx_defeat, 1);
            idClick = pool.load(appCtx, R.raw.sfx_click, 1);
        } catch (Throwable ignored) {
            // A null pool turns every effect into a no-op, because play checks it first.
            pool = null;
        }
    }

    private void play(int id, float vol, float rate) {
        if (sfxMuted || pool == null || id == 0) return;
        try {
            // Same volume on both channels, priority 1, loop 0 so the sound plays once, and rate
            // changes the pitch.
            pool.play(id, vol, vol, 1, 0, rate);
        } catch (Throwable ignored) {
        }
    }

    // ---------- BGM ----------

    public void startMusic() {
        if (musicMuted || musicPaused) return;
        try {
            if (bgmPlayer == null) {
                // create returns null on failure, leaving bgmPlayer null so the next startMusic
                // call tries again.
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm_frontline);
                if (bgmPlayer != null) {
                    bgmPlayer.setLooping(true);
                    float vol = bossIntense ? 0.52f : 0.36f;
                    bgmPlayer.setVolume(vol, vol);
                    bgmPlayer.start();
                }
            } else if (!bgmPlayer.isPlaying()) {
                bgmPlayer.start();
            }
        } catch (Throwable ignored) {
        }
    }

    public void stopMusic() {
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.isPlaying()) bgmPlayer.stop();
                // The player is released and dropped rather than kept, so the next startMusic
                // builds a fresh, prepared one.
                bgmPlayer.release();
                bgmPlayer = null;
            }
        } catch (Throwable ignored) {
            // Drops the reference even if stop or release threw.
            bgmPlayer = null;
        }
    }

    public void setMuted(boolean m) { sfxMuted = m; }

    public void setMusicMuted(boolean m) {
        musicMuted = m;
        try {
            if (m) {
                if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();
            } else if (!musicPaused) {
                startMusic();
            }
        } catch (Throwable ignored) {}
    }

    public void setMusicPaused(boolean p) {
        musicPaused = p;
        try {
            if (p) {
                if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();
            } else if (!musicMuted) {
                startMusic();
            }
        } catch (Throwable ignored) {}
    }

    public void setBossIntensity(boolean boss) {
        bossIntense = boss;
        try {
            if (bgmPlayer != null) {
                // Uses the same two volumes as startMusic, so the level matches however the player
                // was created.
                float v = boss ? 0.52f : 0.36f;
                bgmPlayer.setVolume(v, v);
            }
        } catch (Throwable ignored) {}
    }

    // ---------- 音效 ----------

    /** 按轻/重区分射击音效，55ms 内的重复调用被忽略 */
    public void playShot(boolean heavy) {
        long now = System.currentTimeMillis();
        // With calls at 100, 140 and 160 ms, the 140 call is dropped because 40 < 55; the 160 call
        // plays because 60 ≥ 55.
        if (now - lastShotMs < 55) return;
        lastShotMs = now;
        if (heavy) {
            // Random pitch in [0.96, 1.04) varies repeated heavy shots.
            float pr = 0.96f + (float) (Math.random() * 0.08);
            play(idShotHeavy, 0.72f, pr);
        } else {
            // Light shots vary a little more widely, in [0.95, 1.05).
            float pr = 0.95f + (float) (Math.random() * 0.1);
            play(idShot, 0.60f, pr);
        }
    }

    /** 按 shotKind 区分轻/重（>= 2 为重） */
    public void playShot(int shotKind) {
        // For example, kinds 0 and 1 play the light shot, while 2 and above play the heavy one.
        playShot(shotKind >= 2);
    }

    public void playGateGood()    { play(idGateGood, 0.85f, 1f); }
    public void playGateBad()     { play(idGateBad, 0.85f, 1f); }
    public void playGateFlip()    { play(idGateFlip, 0.75f, 1f); }
    /**
     * Randomized pitch, with the same range as the heavy shot.
     */
    public void playBarrelBreak() { play(idBarrel, 0.88f, 0.96f + (float) (Math.random() * 0.08)); }
    public void playAirstrike()   { play(idAirstrike, 0.95f, 1f); }
    public void playCoinJingle()  { play(idCoin, 0.80f, 1f); }
    public void playVictory()     { play(idVictory, 0.90f, 1f); }
    public void playDefeat()      { play(idDefeat, 0.88f, 1f); }
    public void playClick()       { play(idClick, 0.65f, 1f); }
}
