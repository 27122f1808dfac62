/*
 * Draws each frame of a lane-runner scene with OpenGL ES 2.0: a scrolling highway with buildings,
 * barrels, the player's squad, enemies, a jet, bullets, particles and labelled gates. init() must
 * run on the GL thread with a current context; it links three shader programs, caches their
 * uniform and attribute locations, builds cube, cylinder and quad vertex arrays in client memory,
 * and uploads .m3d models into VBOs. render() copies the world's fields under the world's lock,
 * places the camera, and draws each entity. A loaded VBO mesh is drawn through progMesh, and when
 * that mesh is absent the entity falls back to lit cubes and cylinders through progLit. Gate
 * labels are painted onto Android bitmaps and cached as textures per label and colour. The model
 * and mvp scratch matrices are rebuilt by every draw helper, so a helper's output holds only until
 * the next helper runs.
 */
package com.zentavel.frontlinemath;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Every method except the constructor issues GL calls, so it must run on the thread that owns the
 * GL context.
 */
public class MeshRenderer3D {

    /**
     * The application context is kept so that the asset manager can be reached without holding on
     * to an activity.
     */
    private final Context ctx;

    // Programs
    private int progLit, progMesh, progTex;

    // Handles for progLit (plain color)
    private int uMvpLit, uModelLit, uColorLit, uLightLit;
    /**
     * Attribute slots for progLit, shared by drawCube and drawCylinder, which both read
     * interleaved position and normal data.
     */
    private int aPosLit, aNormLit;

    // Handles for progMesh (per-vertex color)
    private int uMvpMesh, uModelMesh, uLightMesh, uCamMesh, uTintMesh;
    /**
     * progMesh reads three attributes from each .m3d VBO, at byte offsets 0, 12 and 24 of a
     * 36-byte vertex.
     */
    private int aPosMesh, aNormMesh, aColorMesh;

    // Handles for progTex
    private int uMvpTex, uTexSampler, uTintTex;
    /**
     * progTex reads a position and a UV from quadBuf, which has a 20-byte stride.
     */
    private int aPosTex, aUvTex;

    // Buffers
    private FloatBuffer cubeBuf;      // 36 verts, pos+normal interleaved
    /**
     * The cylinder mesh has a radius of 1 and a height of 1, with the same layout as cubeBuf, so
     * drawCylinder halves the diameter it is given.
     */
    private FloatBuffer cylBuf;       // cylinder mesh
    /**
     * This is set by buildUnitCylinder to 12 vertices per segment. The 14 segments built in init()
     * give 168.
     */
    private int cylVertCount;
    /**
     * Each vertex holds 5 floats: x, y and z, then u and v.
     */
    private FloatBuffer quadBuf;      // unit quad pos+uv

    // MVP
    private final float[] model  = new float[16];
    /**
     * This is the product of vp and model. It is sent to whichever program is bound as its uMvp.
     */
    private final float[] mvp    = new float[16];

    /**
     * This direction is given in world space. Both shaders normalize it, so it does not need unit
     * length: its length here is about 1.02.
     */
    private final float[] lightDir = {0.45f, 0.85f, -0.35f};
    /**
     * render() writes these every frame before any drawing, and useMeshShader passes them as
     * uCamPos so that the specular and rim terms follow the current camera.
     */
    private float curEyeX = 0f, curEyeY = 3.0f, curEyeZ = -5.2f;

    // gate texture cache
    private final Map<String, Integer> gateTextures = new HashMap<>();

    /**
     * The constructor makes no GL calls. GL setup is deferred to init().
     */
    public MeshRenderer3D(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * This must be called with a current GL context, and again whenever the context is recreated,
     * because it rebuilds every program, buffer and texture name from scratch.
     */
    public void init() {
        // Both caches are emptied, so textures and VBOs are recreated in the current context
        // instead of reusing names from an earlier one.
        gateTextures.clear();
        meshes.clear();

        // ── progLit ────────────────────────────────────────────────────────────
        progLit = linkProgram(VS_LIT, FS_LIT);
        // A name that does not match the GLSL below yields location -1. GL silently ignores
        // uniform updates to -1, so a typo shows up only as a wrong image.
        uMvpLit   = GLES20.glGetUniformLocation(progLit, "uMvp");
        uModelLit = GLES20.glGetUniformLocation(progLit, "uModel");
        uColorLit = GLES20.glGetUniformLocation(progLit, "uColor");
        uLightLit = GLES20.glGetUniformLocation(progLit, "uLightDir");
        aPosLit  = GLES20.glGetAttribLocation(progLit, "aPos");
        aNormLit = GLES20.glGetAttribLocation(progLit, "aNorm");

        // ── progMesh ───────────────────────────────────────────────────────────
        progMesh = linkProgram(VS_MESH, FS_MESH);
        uMvpMesh   = GLES20.glGetUniformLocation(progMesh, "uMvp");
        uModelMesh = GLES20.glGetUniformLocation(progMesh, "uModel");
        uLightMesh = GLES20.glGetUniformLocation(progMesh, "uLightDir");
        uCamMesh   = GLES20.glGetUniformLocation(progMesh, "uCamPos");
        uTintMesh  = GLES20.glGetUniformLocation(progMesh, "uTint");
        aPosMesh   = GLES20.glGetAttribLocation(progMesh, "aPos");
        aNormMesh  = GLES20.glGetAttribLocation(progMesh, "aNorm");
        aColorMesh = GLES20.glGetAttribLocation(progMesh, "aColor");

        // ── progTex ────────────────────────────────────────────────────────────
        progTex = linkProgram(VS_TEX, FS_TEX);
        uMvpTex     = GLES20.glGetUniformLocation(progTex, "uMvp");
        uTexSampler = GLES20.glGetUniformLocation(progTex, "uTex");
        uTintTex    = GLES20.glGetUniformLocation(progTex, "uTint");
        aPosTex  = GLES20.glGetAttribLocation(progTex, "aPos");
        aUvTex   = GLES20.glGetAttribLocation(progTex, "aUv");

        // These are client-side FloatBuffers, not VBOs. They are drawn with glVertexAttribPointer
        // on a buffer, which only works while no GL_ARRAY_BUFFER is bound.
        cubeBuf = buildUnitCube();
        cylBuf  = buildUnitCylinder(14);
        quadBuf = buildUnitQuad();

        // Meshes load after the programs, and each one becomes drawable once it is in the meshes
        // map.
        loadAllM3dMeshes();
    }

    // ── M3D VBO loader ────────────────────────────────────────────────────────

    /** VBO metadata for one loaded .m3d mesh */
    private static class MeshVbo {
        /**
         * The GL buffer name returned by glGenBuffers.
         */
        final int vboId;
        /**
         * The vertex count taken from the file header. It is passed straight to glDrawArrays as
         * GL_TRIANGLES, so it should be a multiple of 3.
         */
        final int vertexCount;
        MeshVbo(int vboId, int vertexCount) { this.vboId = vboId; this.vertexCount = vertexCount; }
    }

    // Keyed by bare filename without extension, e.g. "hero_0_run1"
    private final Map<String, MeshVbo> meshes = new HashMap<>();

    /**
     * Loads every .m3d model we care about into a VBO.
     * Call once during init() after GL context is ready.
     * Missing files are silently skipped (procedural primitive fallback in the draw methods).
     */
    private void loadAllM3dMeshes() {
        // Each name is opened as name + ".m3d" at the assets root. The draw methods build names
        // such as "hero_" + skin + "_run" + frame at runtime, so those patterns must stay in step
        // with this list.
        String[] names = {
            // Heroes (skins 0-3 × idle + 4 run frames)
            "hero_0_idle","hero_0_run0","hero_0_run1","hero_0_run2","hero_0_run3",
            "hero_1_idle","hero_1_run0","hero_1_run1","hero_1_run2","hero_1_run3",
            "hero_2_idle","hero_2_run0","hero_2_run1","hero_2_run2","hero_2_run3",
            "hero_3_idle","hero_3_run0","hero_3_run1","hero_3_run2","hero_3_run3",
            // Enemies (4 run frames each)
            "enemy_bot_run0","enemy_brute_run0","boss_titan_run0",
            "enemy_bot_run1","enemy_brute_run1","boss_titan_run1",
            "enemy_bot_run2","enemy_brute_run2","boss_titan_run2",
            "enemy_bot_run3","enemy_brute_run3","boss_titan_run3",
            // Props & weapons
            "weapon_rifle","enemy_alien","prop_barrel","jet_spitfire","building_city"
        };
        // Each load is independent, so one missing or broken file leaves only that key absent from
        // the map.
        for (String n : names) loadM3dVbo(n);
    }

    /**
     * Reads a .m3d file from assets and uploads vertex data to a GL VBO.
     * .m3d format: 4-byte magic + uint32 LE vertexCount, then vertexCount×36 bytes
     * (each: float posX, posY, posZ, normX, normY, normZ, colorR, colorG, colorB — all little-endian).
     */
    private void loadM3dVbo(String name) {
        // Any failure leaves no entry for this name. That includes a missing asset, a file shorter
        // than its header claims (readFully throws EOFException), or a negative count (array
        // allocation throws).
        try {
            // Opening the stream is the first step that can fail. If it does, nothing else in this
            // method runs and no GL buffer is generated.
            InputStream is = ctx.getAssets().open(name + ".m3d");
            DataInputStream dis = new DataInputStream(is);

            // Magic: 4 bytes – skip
            byte[] magic = new byte[4];
            // The four magic bytes are read only to advance the stream. Their contents are not
            // compared against anything.
            dis.readFully(magic);

            // Vertex count: uint32 LE  (Java DataInputStream is big-endian; asset files
            // are written little-endian, so we must reverse)
            int vertexCount = Integer.reverseBytes(dis.readInt());

            // For example, a count of 300 gives 300 × 9 × 4 = 10800 bytes. Any bytes after that in
            // the file are never read.
            int bytesNeeded = vertexCount * 9 * 4;  // 9 floats * 4 bytes
            byte[] raw = new byte[bytesNeeded];
            // readFully blocks until every byte arrives or the stream ends, so a short file fails
            // here instead of uploading partial data.
            dis.readFully(raw);
            dis.close();

            // The raw bytes are copied across unchanged. order() only affects typed gets and puts,
            // so GL receives the floats in the file's byte order.
            ByteBuffer bb = ByteBuffer.allocateDirect(bytesNeeded).order(ByteOrder.LITTLE_ENDIAN);
            bb.put(raw);
            // glBufferData reads from the buffer's current position, which put() left at the end.
            // Rewinding to 0 makes it read the whole buffer.
            bb.position(0);

            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            // Binding, uploading and then unbinding leaves GL_ARRAY_BUFFER at 0. Otherwise the
            // later client-array draws would treat their buffers as offsets into this VBO.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytesNeeded, bb, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // Keyed by the bare name. The draw methods test membership with containsKey or a null
            // get to choose between the mesh and the primitive fallback.
            meshes.put(name, new MeshVbo(ids[0], vertexCount));
        } catch (Exception ignored) {
            // Missing file → silently fall back to procedural primitives
        }
    }

    /**
     * This sets the GL viewport, stores the size on the world, and rebuilds the world's projection
     * matrix. render() combines that matrix with the view matrix each frame.
     */
    public void onResize(int w, int h, GameWorld world) {
        GLES20.glViewport(0, 0, w, h);
        world.viewportW = w;
        world.viewportH = h;
        // Math.max(1, h) keeps a zero height from dividing by zero. For example, 1080 × 1920 gives
        // an aspect of 0.5625.
        float aspect = w / (float) Math.max(1, h);
        // A 50° vertical field of view with planes from 0.5 to 140. The horizon plate at playerZ +
        // 72 sits about 80 units from the run camera, so it stays inside the far plane.
        Matrix.perspectiveM(world.projMatrix, 0, 50f, aspect, 0.5f, 140f);
    }

    // ── Main render ────────────────────────────────────────────────────────────

    public void render(GameWorld world) {
        // Snapshot all world-written fields under the lock to avoid torn reads
        // caused by the game thread writing to the same memory during the read.
        final StageEngine.StageData stage;
        // These locals hold the snapshot taken in the synchronized block below. The rest of the
        // frame reads them instead of the live fields.
        final float worldPlayerX, playerZ, animTime;
        final int squadCount, startSquadSize, selectedSkin, activeWeapon, screen;
        final boolean showMuzzle, hitFlash;
        // The same world monitor guards the matrix product and the barrel, zombie, bullet,
        // particle and gate loops below.
        synchronized (world) {
            stage         = world.stage;
            worldPlayerX  = world.playerX;
            playerZ       = world.playerZ;
            animTime      = world.animTime;
            squadCount    = world.squadCount;
            startSquadSize = world.startSquadSize();
            selectedSkin  = world.selectedSkin;
            activeWeapon  = world.activeWeapon;
            screen        = world.screen;
            // A muzzle timer left over from a run does not show a flash on the menu screens.
            showMuzzle    = world.muzzleTimer > 0f && screen == GameWorld.SCREEN_PLAYING;
            hitFlash      = world.hitFlashTimer > 0f;
        }

        // When there is no stage yet, nothing is cleared or drawn, so the previous frame's
        // contents stay on screen.
        if (stage == null) return;
        StageEngine.Biome biome = stage.biome;

        // ── Background clear ───────────────────────────────────────────────────
        GLES20.glClearColor(biome.skyTop[0], biome.skyTop[1], biome.skyTop[2], 1f);
        // The depth buffer is cleared together with colour. The depth mask must be true at this
        // point, which is why the gate pass restores it.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Blending stays on for the whole frame, so the translucent shadows, rings, auras and
        // shields all blend through the alpha of their colour.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // ── Camera ────────────────────────────────────────────────────────────
        boolean isRun   = screen == GameWorld.SCREEN_PLAYING;
        // The splash and onboarding screens both use the wide menu camera.
        boolean isMenu  = screen == GameWorld.SCREEN_SPLASH || screen == GameWorld.SCREEN_ONBOARDING;

        // For example, with playerX 2 during a run the eye sits at x 0.9 and looks at x 0.5, so
        // the camera follows the player sideways only partly.
        if (isRun) {
            // Run camera follows player
            curEyeX = worldPlayerX * 0.45f;
            // Run camera: high bird's-eye view so road + buildings are fully visible
            curEyeY = 7.0f;
            curEyeZ = playerZ - 7.8f;
        } else {
            // Non-run camera sweeps side to side
            curEyeX = (float) Math.sin(animTime * 0.45f) * (isMenu ? 2.2f : 1.15f);
            curEyeY = isMenu ? 4.2f : 2.95f;
            curEyeZ = playerZ - (isMenu ? 6.2f : 5.2f);
        }
        // The run camera looks 11.5 units ahead of the player, while the other screens look at a
        // point just ahead of the squad.
        float lookX = isRun ? worldPlayerX * 0.25f : 0f;
        float lookY = isRun ? 1.1f : 0.78f;
        float lookZ = playerZ + (isRun ? 11.5f : isMenu ? 6.0f : 1.85f);

        Matrix.setLookAtM(world.viewMatrix, 0,
                curEyeX, curEyeY, curEyeZ,
                lookX, lookY, lookZ,
                0f, 1f, 0f);

        // The view-projection product is written into the world's shared matrix under the lock. vp
        // below is that same array, not a copy.
        synchronized (world) {
            Matrix.multiplyMM(world.vpMatrix, 0, world.projMatrix, 0, world.viewMatrix, 0);
        }
        float[] vp = world.vpMatrix;

        // On menu screens the road scrolls at 4.2 units per unit of animTime. On every other
        // screen the offset is 0, so the tiles follow playerZ alone.
        drawHighwayWorld(vp, stage, biome, playerZ, isMenu ? animTime * 4.2f : 0f);

        // ── Barrels ────────────────────────────────────────────────────────────
        synchronized (world) {
        // Barrels more than 4 units behind or 62 units ahead are skipped, and destroyed barrels
        // are never drawn.
        for (int bi = 0; bi < stage.barrels.size(); bi++) {
            StageEngine.BarrelTarget b = stage.barrels.get(bi);
            if (b.destroyed) continue;
            float dz = b.z - playerZ;
            if (dz < -4f || dz > 62f) continue;
            drawBarrel(vp, b, animTime);
        }
        } // end barrels sync
        // ── Squad ──────────────────────────────────────────────────────────────
        int sq = Math.min(world.config.maxRenderedTroopers, Math.max(1, squadCount));

        if (!isRun) {
            // Outside a run the starting squad is shown
            sq = Math.max(1, Math.min(world.config.maxRenderedTroopers, startSquadSize));
            // The radius grows by 0.22 per trooper up to 5 troopers and pulses by ±0.05. For
            // example, 3 troopers give about 1.81. The value is passed as the cylinder's diameter.
            float ringR = 1.15f + Math.min(5, sq) * 0.22f + (float) Math.sin(animTime * 3f) * 0.05f;
            // drawCylinder and drawCube never bind a program themselves, so progLit must be bound
            // before each group of primitive draws.
            useLitShader();
            drawCylinder(vp, worldPlayerX, 0.025f, playerZ - 0.15f, ringR, 0.03f, 0f,
                         0.14f, 0.78f, 0.98f, 0.44f);
        }

        // Each trooper's time is offset by 0.55, so neighbours show different run frames. Only the
        // first four troopers can show a muzzle flash.
        for (int i = 0; i < sq; i++) {
            float[] off = trooperOffset(i, sq);
            drawTrooper(vp, worldPlayerX + off[0], playerZ + off[1], animTime + i * 0.55f,
                        selectedSkin, activeWeapon, hitFlash, showMuzzle && i < 4, isRun);
        }

        // ── Enemies ────────────────────────────────────────────────────────────
        synchronized (world) {
        // Enemies are culled to the window from 4 units behind to 64 units ahead. Each enemy's
        // animation time is offset by 0.4 × its index.
        for (int ei = 0; ei < stage.zombies.size(); ei++) {
            StageEngine.ZombieUnit z = stage.zombies.get(ei);
            if (z.dead) continue;
            float dz = z.z - playerZ;
            if (dz < -4f || dz > 64f) continue;
            drawEnemy(vp, z, animTime + ei * 0.4f);
        }
        } // end zombies sync

        // ── Jet ────────────────────────────────────────────────────────────────
        if (world.jetTimer > 0f) {
            // The jet sways ±0.8 across the road at a fixed height of 5.2.
            float jx = (float) Math.sin(animTime * 4f) * 0.8f;
            drawFighterJet(vp, jx, 5.2f, world.jetZ);
        }

        // ── Bullets ────────────────────────────────────────────────────────────
        useLitShader();
        synchronized (world) {
        for (int bji = 0; bji < world.bullets.size(); bji++) {
            GameWorld.Bullet b = world.bullets.get(bji);
            // Style 1 is a long cyan bolt and style 2 an orange bolt. Every other style value
            // falls through to a short yellow bolt.
            if (b.style == 1) {
                drawCube(vp, b.x, b.y, b.z, 0.14f, 0.14f, 0.65f, 0f,
                         0.2f, 0.95f, 1.0f, 1f);
            } else if (b.style == 2) {
                drawCube(vp, b.x, b.y, b.z, 0.12f, 0.12f, 0.52f, 0f,
                         1.0f, 0.62f, 0.12f, 1f);  // orange bolt
            } else {
                drawCube(vp, b.x, b.y, b.z, 0.10f, 0.10f, 0.42f, 0f,
                         1.0f, 0.88f, 0.28f, 1f);
            }
        }
        // ── Particles ──────────────────────────────────────────────────────────
        for (int pi = 0; pi < world.particles.size(); pi++) {
            GameWorld.Particle p = world.particles.get(pi);
            // Alpha follows the remaining life but never drops below 0.1. For example, life 0.3 of
            // maxLife 1.2 gives 0.25, so a particle never fully vanishes before it is removed.
            float alpha = Math.max(0.1f, p.life / p.maxLife);
            // The spin angle is in radians, because drawCube converts it to degrees.
            drawCube(vp, p.x, p.y, p.z, p.size, p.size, p.size, animTime * 4f,
                     p.r, p.g, p.b, alpha);
        }
        } // end bullets+particles sync

        // ── Math Gates last (transparent) ──────────────────────────────────────
        GLES20.glDepthMask(false);
        synchronized (world) {
        for (int gi = 0; gi < stage.gates.size(); gi++) {
            StageEngine.MathGate gate = stage.gates.get(gi);
            if (gate.triggered) continue;
            float dz = gate.z - playerZ;
            if (dz < -3f || dz > 62f) continue;
            drawMathGate(vp, gate);
        }
        } // end gates sync
        // Depth writes must be restored, because glClear honours the depth write mask and the next
        // frame's depth clear would otherwise do nothing.
        GLES20.glDepthMask(true);
    }

    // ── Shader binding ─────────────────────────────────────────────────────────

    private void useLitShader() {
        // Unbind any VBO left by drawVboMesh — cylBuf lives in CPU memory, not a GL buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Each bind also resets the light direction, which is read by the Lambert term in FS_LIT.
        GLES20.glUseProgram(progLit);
        GLES20.glUniform3fv(uLightLit, 1, lightDir, 0);
    }

    /**
     * Uses the current curEye values, so the specular highlight and rim only match the camera
     * after render() has set them for the frame.
     */
    private void useMeshShader() {
        GLES20.glUseProgram(progMesh);
        GLES20.glUniform3fv(uLightMesh, 1, lightDir, 0);
        GLES20.glUniform3f(uCamMesh, curEyeX, curEyeY, curEyeZ);
    }

    /**
     * Draw a .m3d-backed VBO mesh with progMesh (activated here).
     * Returns false (no-op) if the mesh was not loaded — caller should fall back to primitives.
     */
    private boolean drawVboMesh(float[] vp, String meshName,
                                 float x, float y, float z,
                                 float sx, float sy, float sz,
                                 float rotY,
                                 float r, float g, float b, float a) {
        // A mesh that is not loaded returns before any GL state changes, so callers can go
        // straight on to their primitive fallback.
        MeshVbo mv = meshes.get(meshName);
        if (mv == null) return false;
        useMeshShader();

        // The matrix is built as translate × rotate × scale, so each vertex is scaled first, then
        // turned about Y, then moved to (x, y, z).
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, z);
        // rotY here is in degrees, unlike drawCube and drawCylinder, which take radians and
        // convert them.
        if (rotY != 0f) Matrix.rotateM(model, 0, rotY, 0f, 1f, 0f);
        Matrix.scaleM(model, 0, sx, sy, sz);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);

        GLES20.glUniformMatrix4fv(uMvpMesh,   1, false, mvp,   0);
        GLES20.glUniformMatrix4fv(uModelMesh,  1, false, model, 0);
        // The tint multiplies the lit colour in FS_MESH before the clamp. Values above 1, such as
        // the 1.45 red of a hit flash, therefore brighten the mesh.
        GLES20.glUniform4f(uTintMesh, r, g, b, a);

        // While this VBO is bound, the last argument of glVertexAttribPointer below is a byte
        // offset into it and not a client buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mv.vboId);

        int stride = 36; // 9 floats × 4 bytes
        GLES20.glEnableVertexAttribArray(aPosMesh);
        // The offsets 0, 12 and 24 pick out the position, the normal and the colour within each
        // 36-byte vertex, matching the file layout read by loadM3dVbo.
        GLES20.glVertexAttribPointer(aPosMesh,   3, GLES20.GL_FLOAT, false, stride, 0);
        GLES20.glEnableVertexAttribArray(aNormMesh);
        GLES20.glVertexAttribPointer(aNormMesh,  3, GLES20.GL_FLOAT, false, stride, 12);
        GLES20.glEnableVertexAttribArray(aColorMesh);
        GLES20.glVertexAttribPointer(aColorMesh, 3, GLES20.GL_FLOAT, false, stride, 24);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mv.vertexCount);

        GLES20.glDisableVertexAttribArray(aPosMesh);
        GLES20.glDisableVertexAttribArray(aNormMesh);
        GLES20.glDisableVertexAttribArray(aColorMesh);
        // Unbinding returns GL_ARRAY_BUFFER to 0, which the client-array draws in drawCube and
        // drawCylinder need.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return true;
    }

    // ── Highway world ──────────────────────────────────────────────────────────

    private void drawHighwayWorld(float[] vp, StageEngine.StageData stage,
                                   StageEngine.Biome biome, float playerZ, float screenAnimTime) {
        // The tile length here also sets each tile's road, shoulder and rail depth.
        float tileLen   = 8f;
        // Snaps to the 8-unit tile grid and starts two tiles behind. E.g. playerZ 21 gives
        // floor(21/8)*8 - 16 = 0, and 13 tiles then cover z 0 to 104. On menus screenAnimTime
        // picks the tiles and is subtracted again when they are placed, so the road scrolls past
        // a still player.
        float tileStart = (float) Math.floor((playerZ + screenAnimTime) / tileLen) * tileLen - 16f;

        // The horizon plate and every tile are drawn from progLit, except the building meshes.
        useLitShader();

        // Background horizon plate
        drawCube(vp, 0f, 9f, playerZ + 72f, 110f, 24f, 2f, 0f,
                 biome.skyHorizon[0], biome.skyHorizon[1], biome.skyHorizon[2], 1f);

        // The check is made once per frame, so all tiles use the same building style.
        boolean useBuildingMesh = meshes.containsKey("building_city");

        // With 13 tiles of 8 units, the road covers 104 units, from 16 behind the grid-snapped
        // player to well past the 64-unit entity cull.
        for (int ti = 0; ti < 13; ti++) {
            // During a run, screenAnimTime is 0 and tz is simply the snapped grid position.
            float tz = tileStart + ti * tileLen - screenAnimTime;
            // tileStart is a whole multiple of tileLen, so this is the absolute tile index. Shade,
            // building heights and light strips therefore stay attached to their tiles as they
            // scroll.
            int parity = (int) Math.floor(tileStart / tileLen) + ti;
            // Java's % gives -1 for odd negative indices, which is still not 0, so the alternation
            // holds for tiles behind z 0 as well.
            float shade = (parity % 2 == 0) ? 1f : 0.93f;

            // The bind is repeated on every tile, because the previous tile's building meshes
            // leave progMesh bound.
            useLitShader();
            // A road slab 8.2 wide whose top face sits at y 0.
            drawCube(vp, 0f, -0.25f, tz, 8.2f, 0.5f, tileLen, 0f,
                     biome.roadRgb[0] * shade, biome.roadRgb[1] * shade, biome.roadRgb[2] * shade, 1f);
            // Shoulder walls stand 4.45 units to each side, with thin accent rails running along
            // their tops.
            drawCube(vp, -4.45f, 0.25f, tz, 0.65f, 1f, tileLen, 0f,
                     biome.shoulderRgb[0], biome.shoulderRgb[1], biome.shoulderRgb[2], 1f);
            drawCube(vp,  4.45f, 0.25f, tz, 0.65f, 1f, tileLen, 0f,
                     biome.shoulderRgb[0], biome.shoulderRgb[1], biome.shoulderRgb[2], 1f);
            drawCube(vp, -4.35f, 0.80f, tz, 0.16f, 0.1f, tileLen, 0f,
                     biome.accentRgb[0], biome.accentRgb[1], biome.accentRgb[2], 1f);
            drawCube(vp,  4.35f, 0.80f, tz, 0.16f, 0.1f, tileLen, 0f,
                     biome.accentRgb[0], biome.accentRgb[1], biome.accentRgb[2], 1f);
            // One lane dash 2.8 units long per tile on each side, at x ±1.95, which marks three
            // lanes.
            drawCube(vp, -1.95f, 0.01f, tz, 0.14f, 0.03f, 2.8f, 0f, 0.82f, 0.85f, 0.9f, 1f);
            drawCube(vp,  1.95f, 0.01f, tz, 0.14f, 0.03f, 2.8f, 0f, 0.82f, 0.85f, 0.9f, 1f);
            // The divider is drawn only from z 8 up to 14 units before the stage ends.
            if (stage.hasMiddleDivider && tz >= tileLen && tz < stage.totalLength - 14f) {
                drawCube(vp, 0f, 0.36f, tz, 0.28f, 0.72f, tileLen, 0f,
                         0.56f, 0.58f, 0.62f, 1f);
            }

            // The building heights come from the absolute tile index. For example, ix 3 gives hL =
            // 5 + 21 % 11 = 15 and hR = 6 + 18 % 10 = 14.
            int ix = Math.abs(parity);
            float hL = 5f + ((ix * 7) % 11);
            float hR = 6f + ((ix * 5 + 3) % 10);

            if (useBuildingMesh) {
                // Same mesh on both sides, turned to face the road; height varies per tile.
                float side = 0.9f;
                // The % binds before *, so ix 3 gives 0.75 + (21 % 5) × 0.18 = 0.93.
                float heightScale = 0.75f + (ix * 7) % 5 * 0.18f; // 0.75–1.47 variation per tile
                float heightScaleR = 0.85f + (ix * 5 + 2) % 5 * 0.18f;
                // The biome colour is brightened because FS_MESH multiplies the tint into the
                // mesh's vertex colours. The cap of 1.1 lets it brighten slightly above 1 before
                // the shader's clamp.
                float bR = Math.min(1.1f, biome.buildingRgb[0] * 2.2f + 0.40f);
                float bG = Math.min(1.1f, biome.buildingRgb[1] * 2.2f + 0.42f);
                float bB = Math.min(1.1f, biome.buildingRgb[2] * 2.2f + 0.50f);
                // The two building meshes are turned +90° and -90° so that both face the road, at
                // x ±8.8 and sunk 1 unit below the road surface.
                drawVboMesh(vp, "building_city", -8.8f, -1f, tz, side, heightScale, 0.9f, 90f,  bR, bG, bB, 1f);
                drawVboMesh(vp, "building_city",  8.8f, -1f, tz, side, heightScaleR, 0.9f, -90f, bR, bG, bB, 1f);
            } else {
                // The fallback box has its centre at hL × 0.45 - 2. For example, hL 15 gives a
                // centre of 4.75, so the box spans from -2.75 to 12.25 and its base is hidden
                // below the road.
                drawCube(vp, -10.5f, hL * 0.45f - 2f, tz, 5.2f, hL, 6.2f, 0f,
                         biome.buildingRgb[0], biome.buildingRgb[1], biome.buildingRgb[2], 1f);
                drawCube(vp,  10.5f, hR * 0.45f - 2f, tz, 5.2f, hR, 6.2f, 0f,
                         biome.buildingRgb[0], biome.buildingRgb[1], biome.buildingRgb[2], 1f);
            }

            // Hanging accent lighting strip
            if (ix % 2 == 0) {
                // This bind is needed after the building meshes, which leave progMesh bound.
                useLitShader();
                drawCube(vp, -5.2f, 2.2f, tz, 0.18f, 0.45f, 0.8f, 0f,
                         biome.accentRgb[0], biome.accentRgb[1], biome.accentRgb[2], 1f);
                drawCube(vp,  5.2f, 2.2f, tz, 0.18f, 0.45f, 0.8f, 0f,
                         biome.accentRgb[0], biome.accentRgb[1], biome.accentRgb[2], 1f);
            }
        }
    }

    // ── Entity draw functions ─────────────────────────────────────────────────

    private void drawBarrel(float[] vp, StageEngine.BarrelTarget b, float t) {
        // The colour is chosen by reward type. Any type not listed falls through to the standard
        // orange.
        float rr, gg, bb;
        if (b.rewardType == StageEngine.REWARD_AIRSTRIKE || b.rewardType == StageEngine.REWARD_TNT) {
            // red/orange barrel
            rr = 1.0f; gg = 0.30f; bb = 0.22f;
        } else if (b.rewardType == StageEngine.REWARD_WEAPON_PLASMA) {
            // cyan
            rr = 0.20f; gg = 0.88f; bb = 1.0f;
        } else if (b.rewardType == StageEngine.REWARD_WEAPON_MINIGUN || b.rewardType == StageEngine.REWARD_GOLD_VAULT) {
            // gold/yellow
            rr = 1.0f; gg = 0.82f; bb = 0.22f;
        } else if (b.rewardType == StageEngine.REWARD_SQUAD_POD) {
            // green
            rr = 0.24f; gg = 0.90f; bb = 0.54f;
        } else {
            // standard orange
            rr = 0.92f; gg = 0.58f; bb = 0.22f;
        }
        // Values above 1 push the barrel towards white after lighting, because FS_LIT multiplies
        // them by the light term before clamping.
        if (b.hitFlash > 0f) { rr = 1.35f; gg = 1.35f; bb = 1.35f; }

        boolean hasBarrelMesh = meshes.containsKey("prop_barrel");

        if (b.stackCount > 1) {
            // Base pad — always procedural, no barrel mesh
            useLitShader();
            // A grey pad 1.12 across that sits under the whole stack.
            drawCylinder(vp, b.x, 0.14f, b.z, 1.12f, 0.28f, 0f, 0.42f, 0.46f, 0.54f, 1f);

            // The stack shrinks as hp falls. For example, hp 3 of 10 with 4 in the stack gives
            // ceil(0.3 × 4) = 2 layers. At least one layer always shows, and a maxHp of 0 is
            // treated as 1.
            float hpFrac = Math.max(0.05f, b.hp / (float) Math.max(1, b.maxHp));
            int visible = Math.max(1, (int) Math.ceil(hpFrac * b.stackCount));

            for (int i = 0; i < visible; i++) {
                // Each layer rises by 0.72 and alternates sides. A layer is two meshes, with the
                // second shifted back, turned the other way and dimmed to 90%.
                float lift = 0.05f + i * 0.72f;
                float ox   = (i % 2 == 0) ? -0.22f : 0.22f;
                if (hasBarrelMesh) {
                    drawVboMesh(vp, "prop_barrel", b.x + ox, lift, b.z, 0.62f, 0.62f, 0.62f, i * 35f, rr, gg, bb, 1f);
                    drawVboMesh(vp, "prop_barrel", b.x - ox, lift, b.z + 0.22f, 0.58f, 0.60f, 0.58f, -i * 25f, rr * 0.9f, gg * 0.9f, bb * 0.9f, 1f);
                } else {
                    useLitShader();
                    // A cylinder 0.72 tall centred at lift + 0.36, so its base rests at lift.
                    drawCylinder(vp, b.x + ox, lift + 0.36f, b.z, 0.50f, 0.72f, 0f, rr, gg, bb, 1f);
                }
            }
        } else {
            if (hasBarrelMesh) {
                drawVboMesh(vp, "prop_barrel", b.x, 0f, b.z, 0.95f, 1.02f, 0.95f, 0f, rr, gg, bb, 1f);
            } else {
                useLitShader();
                // A cylinder 1.32 tall centred at 0.68, so its base sits just above the road.
                drawCylinder(vp, b.x, 0.68f, b.z, 0.66f, 1.32f, 0f, rr, gg, bb, 1f);
            }
        }

        // Floating weapon/upgrade icon — use m3d mesh or spinning cube
        float iconY = b.stackCount > 1 ? b.stackCount * 0.72f + 1.05f : 1.72f;
        // The icon floats above the top of the stack and bobs by ±0.12. The phase is offset by the
        // barrel's z, so neighbouring barrels bob out of step.
        float iconBob = iconY + (float) Math.sin(t * 4.0f + b.z) * 0.12f;
        // Airstrike barrels show a small jet, turning at 2.2 radians per unit of t, which
        // drawVboMesh needs converted to degrees.
        if (b.rewardType == StageEngine.REWARD_AIRSTRIKE && meshes.containsKey("jet_spitfire")) {
            drawVboMesh(vp, "jet_spitfire", b.x, iconBob, b.z, 0.22f, 0.22f, 0.22f,
                        (float) Math.toDegrees(t * 2.2f), 1.15f, 1.0f, 0.55f, 1f);
        } else if (meshes.containsKey("weapon_rifle")) {
            drawVboMesh(vp, "weapon_rifle", b.x, iconBob, b.z, 0.85f, 0.85f, 0.85f,
                        (float) Math.toDegrees(t * 2.4f), 1.25f, 1.08f, 0.45f, 1f);
        } else {
            useLitShader();
            // This cube spin is already in radians, because drawCube does the degree conversion
            // itself.
            drawCube(vp, b.x, iconBob, b.z, 0.52f, 0.26f, 0.26f, t * 2.2f,
                     0.98f, 0.84f, 0.22f, 1f);
        }
    }

    private void drawTrooper(float[] vp, float x, float z, float t,
                              int skin, int weapon, boolean hitFlash,
                              boolean muzzle, boolean isRun) {
        // Shadow circle
        useLitShader();
        // A dark translucent disc 0.46 across, drawn under the trooper whichever body is used.
        drawCylinder(vp, x, 0.02f, z, 0.46f, 0.03f, 0f, 0.04f, 0.05f, 0.08f, 0.55f);

        // The skin index is clamped to 0–3, so the mesh name always matches one of the loaded hero
        // names.
        int skinIdx = Math.max(0, Math.min(3, skin));

        // Pick the animated run frame
        String meshName;
        if (isRun) {
            // The frame advances 11.5 times per unit of t, and & 3 wraps it to 0–3. For example, t
            // 1.0 gives 11 & 3 = 3.
            int frame = (int) Math.floor(t * 11.5f) & 3;
            meshName = "hero_" + skinIdx + "_run" + frame;
        } else {
            meshName = "hero_" + skinIdx + "_idle";
        }

        float cr = 1.0f, cg = 1.0f, cb = 1.0f;
        // A hit turns the trooper red by brightening red and dimming green and blue.
        if (hitFlash) { cr = 1.45f; cg = 0.45f; cb = 0.45f; }

        // While running, the bob is a rectified sine of up to 0.06 at the same rate as the frames.
        // When idle, it is a gentle ±0.02 sway.
        float bob = isRun ? Math.abs((float) Math.sin(t * 11.5f)) * 0.06f
                          : (float) Math.sin(t * 2.4f) * 0.02f;

        // Bipedal soldiers: take VBO only if loaded.
        if (drawVboMesh(vp, meshName, x, bob, z, 1.02f, 1.02f, 1.02f, 0f, cr, cg, cb, 1f)) {
            // Draw weapon as a separate mesh overlay positioned at chest height.
            if (skinIdx != 2) {
                // The minigun and plasma use a larger rifle, and the plasma is also tinted toward blue.
                float ws   = weapon >= GameWorld.WEAPON_MINIGUN ? 1.25f : 0.95f;
                // The plasma tint shifts the rifle mesh's vertex colours towards cyan and blue.
                float wr   = weapon == GameWorld.WEAPON_PLASMA ? 0.4f : 1.0f;
                float wg   = weapon == GameWorld.WEAPON_PLASMA ? 1.2f : 1.0f;
                float wb   = weapon == GameWorld.WEAPON_PLASMA ? 1.4f : 1.0f;
                if (meshes.containsKey("weapon_rifle")) {
                    // The rifle is placed left of centre, at chest height and slightly forward, so
                    // that it lines up with the muzzle flash cube below.
                    drawVboMesh(vp, "weapon_rifle", x - 0.16f, bob + 0.86f, z + 0.32f, ws, ws, ws, 0f, wr, wg, wb, 1f);
                }
            }
            // Muzzle flash drawn procedurally over the weapon mesh
            if (muzzle) {
                // progMesh is still bound from the mesh draws, so progLit must be bound again
                // before drawCube.
                useLitShader();
                drawCube(vp, x - 0.16f, bob + 0.98f, z + 0.82f, 0.19f, 0.19f, 0.24f, 0f,
                         1.0f, 0.92f, 0.35f, 0.95f);
            }
            // Returning here skips the fallback body, which is only drawn when the hero mesh
            // failed to draw.
            return;
        }

        // Fallback: pure procedural primitive (no .m3d asset loaded)
        useLitShader();
        // The fallback trooper is a blue torso box with a lighter head box on top.
        drawCube(vp, x, 0.78f, z, 0.44f, 0.54f, 0.28f, 0f,
                 0.14f, 0.48f, 0.92f, 1f);
        drawCube(vp, x, 1.24f, z, 0.34f, 0.32f, 0.34f, 0f,
                 0.18f, 0.68f, 1.0f, 1f);
    }

    private void drawEnemy(float[] vp, StageEngine.ZombieUnit z, float t) {
        // The enemy's scale multiplies its shadow, aura, mesh and fallback sizes.
        float s   = z.scale;
        boolean flash = z.hitFlash > 0f;

        // progLit is bound for the shadow or aura disc, and again later for the shield and the
        // fallback body.
        useLitShader();

        // Shadow / boss aura
        if (z.isBoss) {
            // The aura pulses twice as fast when enraged. For example, s 2 not enraged gives a
            // diameter of 2.5 ± 0.18.
            float auraR = (z.enraged ? 1.55f : 1.25f) * s + (float) Math.sin(t * (z.enraged ? 12f : 6f)) * 0.18f;
            if (z.enraged) {
                drawCylinder(vp, z.x, 0.03f, z.z, auraR, 0.05f, 0f,
                             1.0f, 0.32f, 0.18f, 0.72f);
            } else {
                drawCylinder(vp, z.x, 0.03f, z.z, auraR, 0.05f, 0f, 0.95f, 0.15f, 0.18f, 0.50f);
            }
        } else {
            drawCylinder(vp, z.x, 0.02f, z.z, s * 0.46f, 0.03f, 0f, 0.04f, 0.04f, 0.06f, 0.55f);
        }

        // A hit flash overrides everything with a white 1.5. An enraged boss is tinted red, and
        // any other enemy keeps its mesh colours.
        float tr = flash ? 1.5f : (z.isBoss && z.enraged ? 1.35f : 1.0f);
        float tg = flash ? 1.5f : (z.isBoss && z.enraged ? 0.62f : 1.0f);
        float tb = flash ? 1.5f : (z.isBoss && z.enraged ? 0.58f : 1.0f);

        // Run cycle frame; runners animate faster
        int frame = (int) Math.floor(t * (z.isRunner ? 14f : 9f)) & 3;

        // Bosses use the titan frames, drawn at s / 2.2. For example, s 2.2 draws the mesh at its
        // file size.
        if (z.isBoss) {
            String meshName = "boss_titan_run" + frame;
            float scale = s / 2.2f;
            if (drawVboMesh(vp, meshName, z.x, 0f, z.z, scale, scale, scale, 0f, tr, tg, tb, 1f)) return;

        } else if (z.isRunner) {
            // Runners use a single alien mesh with no frames, and bounce by up to 0.12 instead.
            float bob = Math.abs((float) Math.sin(t * 12f)) * 0.12f;
            if (drawVboMesh(vp, "enemy_alien", z.x, bob, z.z, s, s, s, 0f,
                            flash ? 1.5f : 1.15f, flash ? 1.5f : 0.85f, flash ? 1.5f : 0.55f, 1f)) return;

        } else if (z.isShield || z.isBrute) {
            // Shield units and brutes share the brute frames. A shield unit also gets a
            // translucent blue plate in front of it, on the lower-z side that faces the squad.
            String meshName = "enemy_brute_run" + frame;
            if (drawVboMesh(vp, meshName, z.x, 0f, z.z, s * 0.95f, s * 0.95f, s * 0.95f, 0f, tr, tg, tb, 1f)) {
                if (z.isShield) {
                    useLitShader();
                    drawCube(vp, z.x, s * 0.78f, z.z - 0.55f * s, s * 0.76f, s * 0.88f, s * 0.08f,
                             0f, 0.22f, 0.76f, 0.96f, 0.82f);
                }
                // Returning only after a successful mesh draw means a shield unit without the
                // brute mesh gets the plain fallback body and no plate.
                return;
            }

        } else {
            // Standard bot
            String meshName = "enemy_bot_run" + frame;
            // Reaching the code after this if/else means the chosen mesh was absent, whatever the
            // enemy type.
            if (drawVboMesh(vp, meshName, z.x, 0f, z.z, s * 0.95f, s * 0.95f, s * 0.95f, 0f, tr, tg, tb, 1f)) return;
        }

        // Fallback procedural bot body
        useLitShader();
        // The fallback is a green body and head at the enemy's scale. It ignores the hit flash and
        // rage tints.
        drawCube(vp, z.x, s * 0.78f, z.z, s * 0.46f, s * 0.56f, s * 0.30f, 0f,
                 0.34f, 0.68f, 0.42f, 1f);
        drawCube(vp, z.x, s * 1.24f, z.z, s * 0.34f, s * 0.34f, s * 0.34f, 0f,
                 0.44f, 0.82f, 0.46f, 1f);
    }

    /**
     * Uses the jet mesh when it is loaded, and otherwise two boxes: a fuselage along z and a wide
     * yellow wing.
     */
    private void drawFighterJet(float[] vp, float x, float y, float z) {
        // Use jet mesh if available
        if (drawVboMesh(vp, "jet_spitfire", x, y, z, 1.05f, 1.05f, 1.05f, 0f,
                        1.15f, 1.05f, 0.85f, 1f)) return;
        // Fallback procedural jet
        useLitShader();
        // The fuselage is 2.6 long along the road, with the wing slab set just below it and 0.2
        // further back.
        drawCube(vp, x, y, z, 0.55f, 0.34f, 2.6f, 0f, 0.78f, 0.82f, 0.88f, 1f);
        drawCube(vp, x, y - 0.04f, z - 0.2f, 3.1f, 0.10f, 0.95f, 0f, 0.95f, 0.74f, 0.16f, 1f);
    }

    // ── Math Gate (mix of shader panel + canvas-rendered text on quad) ─────────

    private void drawMathGate(float[] vp, StageEngine.MathGate gate) {
        // Beneficial gates are blue and the others red. The same flag picks the cached texture
        // variant and the charge-bar colour.
        boolean good = gate.isBeneficial();

        float panelR = good ? 0.14f : 1.0f;
        float panelG = good ? 0.78f : 0.26f;
        float panelB = good ? 1.0f  : 0.28f;
        // A flashing gate turns its frame plain white.
        if (gate.flashTimer > 0f) { panelR = 1f; panelG = 1f; panelB = 1f; }

        useLitShader();

        // Vertical beams
        drawCube(vp, gate.x - gate.width * 0.48f, 1.15f, gate.z, 0.16f, 2.3f, 0.18f,
                 0f, panelR, panelG, panelB, 0.95f);
        // The two posts stand at ±0.48 of the gate width, just inside the ends of the full-width
        // crossbar.
        drawCube(vp, gate.x + gate.width * 0.48f, 1.15f, gate.z, 0.16f, 2.3f, 0.18f,
                 0f, panelR, panelG, panelB, 0.95f);
        // Top crossbar
        drawCube(vp, gate.x, 2.28f, gate.z, gate.width, 0.16f, 0.18f, 0f,
                 panelR, panelG, panelB, 0.95f);
        // Charge bar
        float charge = gate.chargeFraction();
        // Charges of 2% or less draw no bar, so a nearly empty gate shows no sliver.
        if (charge > 0.02f) {
            float barW = gate.width * 0.88f * charge;
            // The bar's right end stays fixed at x + 0.44 × width and it grows to the left. For
            // example, width 4 at charge 0.5 gives a bar 1.76 wide spanning x to x + 1.76.
            float barX = gate.x + gate.width * 0.44f - barW * 0.5f;
            // The bar sits 0.08 in front of the gate plane, on the lower-z side facing the camera.
            drawCube(vp, barX, 0.22f, gate.z - 0.08f,
                     barW, 0.14f, 0.14f, 0f,
                     good ? 0.98f : 0.38f, good ? 0.84f : 0.88f, good ? 0.20f : 1.0f, 0.96f);
        }

        // Canvas-rendered text quad
        int tex = getOrCreateGateTexture(gate.label(), good);
        // Unbinding is needed because the quad is a client-side array, and progTex is bound
        // directly here rather than through a helper.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(progTex);

        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, gate.x, 1.18f, gate.z);
        // The label quad spans 94% of the gate width and 2.1 units of height, centred at y 1.18
        // between the posts.
        Matrix.scaleM(model, 0, gate.width * 0.94f, 2.1f, 1.0f);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);

        GLES20.glUniformMatrix4fv(uMvpTex, 1, false, mvp, 0);
        // The panel is drawn at 88% opacity and becomes fully opaque while the gate flashes.
        GLES20.glUniform4f(uTintTex, 1f, 1f, 1f, gate.flashTimer > 0f ? 1f : 0.88f);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        // The sampler reads from texture unit 0, where the label texture was just bound.
        GLES20.glUniform1i(uTexSampler, 0);

        // Same scheme as drawCube, with a 20-byte stride. Moving the position to 3 makes the UV
        // pointer start at the fourth float.
        quadBuf.position(0);
        GLES20.glEnableVertexAttribArray(aPosTex);
        GLES20.glVertexAttribPointer(aPosTex, 3, GLES20.GL_FLOAT, false, 5 * 4, quadBuf);
        quadBuf.position(3);
        GLES20.glEnableVertexAttribArray(aUvTex);
        GLES20.glVertexAttribPointer(aUvTex, 2, GLES20.GL_FLOAT, false, 5 * 4, quadBuf);

        // The draw leaves progTex bound and the gate texture on unit 0. The next gate rebinds
        // both.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        GLES20.glDisableVertexAttribArray(aPosTex);
        GLES20.glDisableVertexAttribArray(aUvTex);
    }

    private int getOrCreateGateTexture(String label, boolean good) {
        // The key includes the colour, so the same label can have both a blue and a red texture.
        String key = (good ? "B:" : "R:") + label;
        Integer cached = gateTextures.get(key);
        // A cache hit skips all bitmap work. Each distinct key is painted and uploaded once, and
        // stays until init() clears the map.
        if (cached != null) return cached;

        Bitmap bmp = Bitmap.createBitmap(256, 160, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        // A vertical gradient from alpha 180 at the top to 125 at the bottom, so the panel stays
        // see-through.
        android.graphics.LinearGradient grad = new android.graphics.LinearGradient(
                0, 0, 0, 160,
                good ? android.graphics.Color.argb(180, 14, 165, 233) : android.graphics.Color.argb(180, 239, 68, 68),
                good ? android.graphics.Color.argb(125, 2, 132, 199) : android.graphics.Color.argb(125, 185, 28, 28),
                android.graphics.Shader.TileMode.CLAMP);
        p.setShader(grad);
        // The rectangle is inset 6 pixels so that the 7-pixel stroke below is not cut off by the
        // bitmap edge.
        c.drawRoundRect(new android.graphics.RectF(6, 6, 250, 154), 18, 18, p);

        p.setShader(null);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(7f);
        p.setColor(good ? android.graphics.Color.rgb(125, 211, 252) : android.graphics.Color.rgb(252, 165, 165));
        c.drawRoundRect(new android.graphics.RectF(6, 6, 250, 154), 18, 18, p);

        p.setStyle(android.graphics.Paint.Style.FILL);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        p.setTextSize(82f);
        p.setFakeBoldText(true);
        // A dark copy 3 pixels down and right of the white text acts as a drop shadow.
        p.setColor(android.graphics.Color.argb(180, 5, 10, 22));
        // CENTER alignment makes x 128 the horizontal centre of the text, with the baseline at y
        // 103.
        c.drawText(label, 131, 106, p);
        p.setColor(android.graphics.Color.WHITE);
        c.drawText(label, 128, 103, p);

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Linear filtering without mipmaps, so the texture is complete with only level 0 uploaded.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 256x160 is not a power of two, so GLES2 needs edge clamping for the texture to be complete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // GLUtils uploads the bitmap rows top first, so bitmap row 0 lands at v 0, which
        // buildUnitQuad places at the top of the quad.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // The pixels have already been copied into GL, so the bitmap's memory can be freed at
        // once.
        bmp.recycle();

        gateTextures.put(key, ids[0]);
        return ids[0];
    }

    // ── Formation helper ──────────────────────────────────────────────────────

    private float[] trooperOffset(int idx, int total) {
        // A single trooper, or a total of 0 or less, is placed at the formation centre.
        if (total <= 1) return new float[]{0f, 0f};
        // The column count is about √(1.4 × total), capped at 6. For example, 10 troopers give
        // ceil(√14) = 4 columns.
        int cols = Math.min(6, (int) Math.ceil(Math.sqrt(total * 1.4)));
        int row = idx / cols;
        int col = idx % cols;
        // The last row may be shorter. Each row is centred on its own count, so 10 troopers give
        // rows of 4, 4 and 2.
        int rowCount = Math.min(cols, total - row * cols);
        // For example, index 9 of 10 is in row 2, column 1 of a 2-wide row, which gives x 0.34.
        float ox = (col - (rowCount - 1) * 0.5f) * 0.68f;
        // Rows step back towards the camera, away from the road ahead, 0.68 apart.
        float oz = -row * 0.68f;
        return new float[]{ox, oz};
    }

    // ── Drawing helpers ───────────────────────────────────────────────────────

    private void drawCube(float[] vp, float x, float y, float z,
                          float sx, float sy, float sz, float ry,
                          float r, float g, float b, float a) {
        // The caller must have bound progLit and left GL_ARRAY_BUFFER at 0. The angle ry is in
        // radians about Y and is skipped when it is zero.
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, z);
        if (ry != 0f) Matrix.rotateM(model, 0, (float) Math.toDegrees(ry), 0f, 1f, 0f);
        Matrix.scaleM(model, 0, sx, sy, sz);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);

        GLES20.glUniformMatrix4fv(uMvpLit, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uModelLit, 1, false, model, 0);
        GLES20.glUniform4f(uColorLit, r, g, b, a);

        // Client-side arrays: the stride is 24 bytes, and moving the position to 3 makes the
        // normal pointer start at the fourth float.
        cubeBuf.position(0);
        GLES20.glEnableVertexAttribArray(aPosLit);
        GLES20.glVertexAttribPointer(aPosLit, 3, GLES20.GL_FLOAT, false, 6 * 4, cubeBuf);
        cubeBuf.position(3);
        GLES20.glEnableVertexAttribArray(aNormLit);
        GLES20.glVertexAttribPointer(aNormLit, 3, GLES20.GL_FLOAT, false, 6 * 4, cubeBuf);

        // 36 vertices make 12 triangles, two per face of the cube.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 36);

        GLES20.glDisableVertexAttribArray(aPosLit);
        GLES20.glDisableVertexAttribArray(aNormLit);
    }

    private void drawCylinder(float[] vp, float x, float y, float z,
                              float diameter, float height, float ry,
                              float r, float g, float b, float a) {
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, z);
        if (ry != 0f) Matrix.rotateM(model, 0, (float) Math.toDegrees(ry), 0f, 1f, 0f);
        // X and z are scaled by half the diameter because the unit cylinder's radius is 1. Y is
        // scaled by the height, because the unit cylinder is 1 tall.
        Matrix.scaleM(model, 0, diameter * 0.5f, height, diameter * 0.5f);
        Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);

        GLES20.glUniformMatrix4fv(uMvpLit, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uModelLit, 1, false, model, 0);
        GLES20.glUniform4f(uColorLit, r, g, b, a);

        cylBuf.position(0);
        GLES20.glEnableVertexAttribArray(aPosLit);
        GLES20.glVertexAttribPointer(aPosLit, 3, GLES20.GL_FLOAT, false, 6 * 4, cylBuf);
        cylBuf.position(3);
        GLES20.glEnableVertexAttribArray(aNormLit);
        GLES20.glVertexAttribPointer(aNormLit, 3, GLES20.GL_FLOAT, false, 6 * 4, cylBuf);

        // This uses the vertex count recorded when cylBuf was built.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cylVertCount);

        GLES20.glDisableVertexAttribArray(aPosLit);
        GLES20.glDisableVertexAttribArray(aNormLit);
    }

    // ── Shader compiler ───────────────────────────────────────────────────────

    private int linkProgram(String vs, String fs) {
        // Both shaders are created fresh on each call, and their ids end up attached to the
        // returned program.
        int v = compileShader(GLES20.GL_VERTEX_SHADER,   vs);
        int f = compileShader(GLES20.GL_FRAGMENT_SHADER, fs);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, v);
        GLES20.glAttachShader(p, f);
        GLES20.glLinkProgram(p);
        return p;
    }

    private int compileShader(int type, String src) {
        // The compiled shader id is returned as it stands.
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, src);
        GLES20.glCompileShader(id);
        return id;
    }

    // ── Geometry builders ─────────────────────────────────────────────────────

    /** Unit cube: 36 verts, 6 floats each (x,y,z, nx,ny,nz), no indexing. */
    private FloatBuffer buildUnitCube() {
        // 36 vertices × 6 floats = 216 floats.
        float[] f = new float[36 * 6];
        int i = 0;
        // [nx, ny, nz, px, py, pz], 6 verts per face
        float[][] faces = {
            // front (+z)
            { 0,0,1, -0.5f,-0.5f, 0.5f},{ 0,0,1,  0.5f,-0.5f, 0.5f},{ 0,0,1,  0.5f, 0.5f, 0.5f},
            { 0,0,1, -0.5f,-0.5f, 0.5f},{ 0,0,1,  0.5f, 0.5f, 0.5f},{ 0,0,1, -0.5f, 0.5f, 0.5f},
            // back (-z)
            { 0,0,-1, 0.5f,-0.5f,-0.5f},{ 0,0,-1,-0.5f,-0.5f,-0.5f},{ 0,0,-1,-0.5f, 0.5f,-0.5f},
            { 0,0,-1, 0.5f,-0.5f,-0.5f},{ 0,0,-1,-0.5f, 0.5f,-0.5f},{ 0,0,-1, 0.5f, 0.5f,-0.5f},
            // left (-x)
            {-1,0,0,-0.5f,-0.5f,-0.5f},{-1,0,0,-0.5f,-0.5f, 0.5f},{-1,0,0,-0.5f, 0.5f, 0.5f},
            {-1,0,0,-0.5f,-0.5f,-0.5f},{-1,0,0,-0.5f, 0.5f, 0.5f},{-1,0,0,-0.5f, 0.5f,-0.5f},
            // right (+x)
            { 1,0,0, 0.5f,-0.5f, 0.5f},{ 1,0,0, 0.5f,-0.5f,-0.5f},{ 1,0,0, 0.5f, 0.5f,-0.5f},
            { 1,0,0, 0.5f,-0.5f, 0.5f},{ 1,0,0, 0.5f, 0.5f,-0.5f},{ 1,0,0, 0.5f, 0.5f, 0.5f},
            // top (+y)
            { 0,1,0,-0.5f, 0.5f, 0.5f},{ 0,1,0, 0.5f, 0.5f, 0.5f},{ 0,1,0, 0.5f, 0.5f,-0.5f},
            { 0,1,0,-0.5f, 0.5f, 0.5f},{ 0,1,0, 0.5f, 0.5f,-0.5f},{ 0,1,0,-0.5f, 0.5f,-0.5f},
            // bottom (-y)
            { 0,-1,0,-0.5f,-0.5f,-0.5f},{ 0,-1,0, 0.5f,-0.5f,-0.5f},{ 0,-1,0, 0.5f,-0.5f, 0.5f},
            { 0,-1,0,-0.5f,-0.5f,-0.5f},{ 0,-1,0, 0.5f,-0.5f, 0.5f},{ 0,-1,0,-0.5f,-0.5f, 0.5f},
        };
        // The table lists the normal first, but the output writes the position first to match the
        // attribute offsets used in drawCube.
        for (float[] row : faces) {
            float nx=row[0], ny=row[1], nz=row[2];
            float px=row[3], py=row[4], pz=row[5];
            f[i++]=px; f[i++]=py; f[i++]=pz; f[i++]=nx; f[i++]=ny; f[i++]=nz;
        }
        return toBuffer(f);
    }

    /** Unit cylinder along Y axis: top/bottom caps + side, n segments. */
    private FloatBuffer buildUnitCylinder(int n) {
        // Per side quad: 2 triangles = 6 verts; top/bottom caps: n triangles = 3n verts each
        float[] verts = new float[n * 6 * 6 + 2 * (n * 3 * 6)];
        // The 14 segments from init() fill 14 × (36 + 18 + 18) = 1008 floats, exactly the array's
        // size.
        int i = 0;
        for (int s = 0; s < n; s++) {
            // The angles step evenly around the circle. The last segment ends at 2π, so the ring
            // closes on itself.
            double a0 = 2 * Math.PI * s / n;
            double a1 = 2 * Math.PI * (s + 1) / n;
            float cx0 = (float) Math.cos(a0), cz0 = (float) Math.sin(a0);
            float cx1 = (float) Math.cos(a1), cz1 = (float) Math.sin(a1);
            // side quad (2 triangles)
            i = putV(verts,i, cx0,-0.5f,cz0, cx0,0,cz0);
            i = putV(verts,i, cx1,-0.5f,cz1, cx1,0,cz1);
            i = putV(verts,i, cx1, 0.5f,cz1, cx1,0,cz1);
            i = putV(verts,i, cx0,-0.5f,cz0, cx0,0,cz0);
            i = putV(verts,i, cx1, 0.5f,cz1, cx1,0,cz1);
            i = putV(verts,i, cx0, 0.5f,cz0, cx0,0,cz0);
            // top cap
            i = putV(verts,i, 0f, 0.5f, 0f,   0,1,0);
            i = putV(verts,i, cx0, 0.5f,cz0,  0,1,0);
            i = putV(verts,i, cx1, 0.5f,cz1,  0,1,0);
            // bottom cap
            i = putV(verts,i, 0f,-0.5f, 0f,   0,-1,0);
            i = putV(verts,i, cx1,-0.5f,cz1,  0,-1,0);
            i = putV(verts,i, cx0,-0.5f,cz0,  0,-1,0);
        }
        // i counts floats, so dividing by 6 gives vertices. For example, 14 segments give 168.
        cylVertCount = i / 6;
        return toBuffer(verts);
    }

    /**
     * Writes one position and one normal starting at i, and returns the index just past them for
     * chaining.
     */
    private int putV(float[] buf, int i, float px, float py, float pz, float nx, float ny, float nz) {
        buf[i++]=px; buf[i++]=py; buf[i++]=pz;
        buf[i++]=nx; buf[i++]=ny; buf[i++]=nz;
        return i;
    }

    /** Unit quad: 6 verts, pos xyz + uv, facing +Z. */
    private FloatBuffer buildUnitQuad() {
        // The u coordinate runs from 1 at x -0.5 to 0 at x +0.5. The camera looks along +z, so
        // screen-right is -x, and this keeps the label text reading left to right. v is 0 at the
        // top, matching the bitmap upload.
        float[] f = {
            -0.5f,-0.5f,0f, 1f,1f,
             0.5f,-0.5f,0f, 0f,1f,
             0.5f, 0.5f,0f, 0f,0f,
            -0.5f,-0.5f,0f, 1f,1f,
             0.5f, 0.5f,0f, 0f,0f,
            -0.5f, 0.5f,0f, 1f,0f,
        };
        return toBuffer(f);
    }

    private FloatBuffer toBuffer(float[] data) {
        // GL reads client arrays in the device's native byte order. Rewinding to 0 lets the draw
        // helpers set the position again before each pointer call.
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data); fb.position(0);
        return fb;
    }

    // ── GLSL source ───────────────────────────────────────────────────────────

    // progLit: single solid color, Lambert lighting
    private static final String VS_LIT =
        "uniform mat4 uMvp;uniform mat4 uModel;" +
        "attribute vec3 aPos;attribute vec3 aNorm;" +
        "varying vec3 vNormal;varying vec3 vWorldPos;" +
        "void main() {" +
        "  vNormal = normalize(mat3(uModel) * aNorm);" +
        "  vWorldPos = (uModel * vec4(aPos, 1.0)).xyz;" +
        "  gl_Position = uMvp * vec4(aPos, 1.0);" +
        "}";
    /**
     * For a top face, N·L is about 0.83, so light = 0.36 + 0.22 + 0.83 × 0.56 ≈ 1.05. A face
     * turned away from the light still gets at least 0.36, and uColor's alpha passes through
     * unchanged.
     */
    private static final String FS_LIT =
        "precision mediump float;" +
        "uniform vec4 uColor;uniform vec3 uLightDir;" +
        "varying vec3 vNormal;" +
        "void main() {" +
        "  vec3 N = normalize(vNormal);" +
        "  vec3 L = normalize(uLightDir);" +
        "  float hemi = 0.5 + 0.5 * N.y;" +   // hemisphere term: sky above, ground below
        "  float diff = max(dot(N, L), 0.0);" +
        "  float light = 0.36 + 0.22 * hemi + diff * 0.56;" +
        "  gl_FragColor = vec4(clamp(uColor.rgb * light, 0.0, 1.0), uColor.a);" +
        "}";

    // progMesh: per-vertex color from .m3d VBO (hero, enemy and prop meshes)
    private static final String VS_MESH =
        "uniform mat4 uMvp;uniform mat4 uModel;" +
        "attribute vec3 aPos;attribute vec3 aNorm;attribute vec3 aColor;" +
        "varying vec3 vNormal;varying vec3 vColor;varying vec3 vWorldPos;" +
        "void main() {" +
        "  vNormal = normalize(mat3(uModel) * aNorm);" +
        "  vColor = aColor;" +
        "  vWorldPos = (uModel * vec4(aPos, 1.0)).xyz;" +
        "  gl_Position = uMvp * vec4(aPos, 1.0);" +
        "}";
    /**
     * The base terms are brighter than FS_LIT's: 0.44 + 0.24 × hemi + 0.54 × diff. The specular
     * and rim terms add a grey highlight before the tint. Alpha comes only from uTint, ignoring
     * the vertex colour.
     */
    private static final String FS_MESH =
        "precision mediump float;" +
        "uniform vec3 uLightDir;uniform vec3 uCamPos;uniform vec4 uTint;" +
        "varying vec3 vNormal;varying vec3 vColor;varying vec3 vWorldPos;" +
        "void main() {" +
        // Diffuse + hemisphere lighting with Blinn-Phong specular and a rim term.
        "  vec3 N = normalize(vNormal);" +
        "  vec3 L = normalize(uLightDir);" +
        "  vec3 V = normalize(uCamPos - vWorldPos);" +
        "  vec3 H = normalize(L + V);" +
        "  float hemi = 0.5 + 0.5 * N.y;" +
        "  float diff = max(dot(N, L), 0.0);" +
        "  float spec = pow(max(dot(N, H), 0.0), 20.0) * 0.26;" +
        "  float rim = pow(1.0 - max(dot(N, V), 0.0), 2.5) * 0.16;" +
        "  vec3 lit = vColor * (0.44 + 0.24 * hemi + diff * 0.54) + vec3(spec + rim);" +
        "  lit *= uTint.rgb;" +
        "  gl_FragColor = vec4(clamp(lit, 0.0, 1.0), uTint.a);" +
        "}";

    // progTex: texture quads (gate panels)
    private static final String VS_TEX =
        "uniform mat4 uMvp;attribute vec3 aPos;attribute vec2 aUv;varying vec2 vUv;" +
        "void main() {  vUv = aUv;  gl_Position = uMvp * vec4(aPos, 1.0);}";
    /**
     * Texels with an alpha below 0.04 after tinting are discarded, so the transparent corners
     * outside the painted rounded panel produce no fragments at all.
     */
    private static final String FS_TEX =
        "precision mediump float;uniform sampler2D uTex;uniform vec4 uTint;varying vec2 vUv;" +
        "void main() {  vec4 c = texture2D(uTex, vUv) * uTint;  if (c.a < 0.04) discard;  gl_FragColor = c;}";
}
