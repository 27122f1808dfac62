/*
 * Builds a complete level layout from a level number and defines the mutable entity types that
 * describe it: gate pairs, reward barrels, zombies and a colour palette. buildStage seeds its
 * Random from the level number, so a given level always yields the same gates, barrels, zombie
 * positions and boss. MathGate carries an operation and value that absorbShot improves step by
 * step as shots accumulate, and applyToSquad turns a squad count into the gate's result. Levels up
 * to HANDCRAFTED_COUNT get fixed titles and one set of scaling formulas. Higher levels switch to
 * endless formulas that continue from the level-30 values.
 */
package com.zentavel.frontlinemath;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StageEngine {

    /**
     * Operation codes held in MathGate.op. ADD and MUL count as beneficial, and absorbShot walks
     * DIV toward SUB and then toward ADD.
     */
    public static final int OP_ADD = 0;
    public static final int OP_MUL = 1;
    public static final int OP_SUB = 2;
    public static final int OP_DIV = 3;

    /**
     * Reward codes held in BarrelTarget.rewardType. rewardLabel turns them into display text.
     */
    public static final int REWARD_WEAPON_SMG = 1;
    public static final int REWARD_WEAPON_SHOTGUN = 2;
    public static final int REWARD_WEAPON_MINIGUN = 3;
    public static final int REWARD_WEAPON_PLASMA = 4;
    public static final int REWARD_AIRSTRIKE = 5;
    public static final int REWARD_SQUAD_POD = 6;
    public static final int REWARD_TNT = 7;
    public static final int REWARD_GOLD_VAULT = 8;

    /**
     * Levels up to this count take a title from buildStage's fixed table and use the first formula
     * set. Higher levels are marked procedural and named as endless ops.
     */
    public static final int HANDCRAFTED_COUNT = 30;

    /**
     * Five palettes, each with six RGB triples in the 0..1 range. buildStage switches palette
     * every five levels and cycles, so levels 1-5 and 26-30 use the first entry.
     */
    public static final Biome[] BIOMES = new Biome[] {
            new Biome("SUNRISE BRIDGE", new float[]{0.14f, 0.42f, 0.78f}, new float[]{0.62f, 0.80f, 0.96f}, new float[]{0.23f, 0.25f, 0.29f}, new float[]{0.44f, 0.40f, 0.35f}, new float[]{0.22f, 0.27f, 0.36f}, new float[]{0.12f, 0.78f, 0.98f}),
            new Biome("DESERT OVERPASS", new float[]{0.76f, 0.36f, 0.16f}, new float[]{0.96f, 0.72f, 0.44f}, new float[]{0.28f, 0.24f, 0.22f}, new float[]{0.68f, 0.46f, 0.26f}, new float[]{0.46f, 0.30f, 0.20f}, new float[]{0.98f, 0.72f, 0.18f}),
            new Biome("NEON METRO HIGHWAY", new float[]{0.04f, 0.06f, 0.18f}, new float[]{0.14f, 0.22f, 0.48f}, new float[]{0.14f, 0.16f, 0.22f}, new float[]{0.08f, 0.12f, 0.24f}, new float[]{0.08f, 0.12f, 0.26f}, new float[]{0.22f, 0.92f, 0.86f}),
            new Biome("CITADEL CAUSEWAY", new float[]{0.28f, 0.06f, 0.06f}, new float[]{0.64f, 0.20f, 0.10f}, new float[]{0.20f, 0.17f, 0.17f}, new float[]{0.38f, 0.14f, 0.10f}, new float[]{0.22f, 0.12f, 0.12f}, new float[]{1.00f, 0.48f, 0.14f}),
            new Biome("ORBITAL SKYWAY", new float[]{0.02f, 0.10f, 0.20f}, new float[]{0.10f, 0.42f, 0.62f}, new float[]{0.16f, 0.21f, 0.29f}, new float[]{0.12f, 0.28f, 0.40f}, new float[]{0.10f, 0.20f, 0.32f}, new float[]{0.34f, 0.95f, 0.68f})
    };

    /**
     * One side of a two-lane gate pair; both sides share a pairId. Its op and value are mutable
     * because absorbShot rewrites them as shots land.
     */
    public static class MathGate {
        public float x;
        /**
         * Keeps the constructor x while the public x field stays free to change.
         */
        public final float baseX;
        public float z;
        public int op;
        public int value;
        public int pairId;

        public float width = 3.2f;
        public float oscAmp = 0f;
        public float oscSpeed = 0f;
        public float oscPhase = 0f;

        /**
         * Progress toward the next value step. absorbShot converts each full activeStepThreshold
         * into one change and carries the remainder.
         */
        public int shootProgress = 0;
        public int shootStepThreshold = 14;
        public boolean triggered = false;
        public float flashTimer = 0f;

        public MathGate(float x, float z, int op, int value, int pairId, int stepThreshold, float oscAmp, float oscSpeed, float oscPhase) {
            this.x = x;
            this.baseX = x;
            this.z = z;
            this.op = op;
            this.value = value;
            this.pairId = pairId;
            // Thresholds below 8 are raised to 8. buildStage passes 12 at level 1, which is kept
            // as is.
            this.shootStepThreshold = Math.max(8, stepThreshold);
            this.oscAmp = oscAmp;
            this.oscSpeed = oscSpeed;
            this.oscPhase = oscPhase;
        }

        public boolean isBeneficial() {
            return op == OP_ADD || op == OP_MUL;
        }

        /**
         * Multipliers need far more shots and get costlier as they grow. With a base of 12, x2
         * needs max(18, 12*2*2) = 48 and x3 needs 72. Division needs 40% more: 12 becomes (int)
         * 16.8 = 16.
         */
        public int activeStepThreshold() {
            if (op == OP_MUL) return Math.max(18, shootStepThreshold * Math.max(2, value) * 2);
            if (op == OP_DIV) return Math.max(14, (int) (shootStepThreshold * 1.40f));
            return shootStepThreshold;
        }

        public float chargeFraction() {
            // The result is clamped to 0..1, and max(1, …) keeps the divisor from being zero.
            return Math.max(0f, Math.min(1f, shootProgress / (float) Math.max(1, activeStepThreshold())));
        }

        public String label() {
            if (op == OP_ADD) return "+" + value;
            if (op == OP_MUL) return "x" + value;
            if (op == OP_SUB) return "-" + value;
            // Any op other than the first three is labelled as division.
            return "\u00f7" + value;
        }

        /**
         * Subtraction floors at 0. Any other op is treated as division, which divides by at least
         * 2 and floors at 1: squad 7 with ÷3 gives 2, and squad 1 with ÷2 gives max(1, 0) = 1.
         */
        public int applyToSquad(int squad) {
            if (op == OP_ADD) return squad + value;
            if (op == OP_MUL) return squad * value;
            if (op == OP_SUB) return Math.max(0, squad - value);
            return Math.max(1, squad / Math.max(2, value));
        }

        // Returns bit flags describing how the gate changed.
        public int absorbShot(int amount) {
            // Bit 1 marks any value or op change. Bit 2 is added only when a multiplier grows. Bit
            // 4 marks a subtraction gate turning into addition.
            int changed = 0;
            // The flash restarts on every hit, even one that completes no step.
            flashTimer = 0.14f;
            // Each shot counts for at least 3, so zero or negative amounts still advance progress.
            shootProgress += Math.max(3, amount);

            // The loop lets one large hit complete several steps. The threshold is re-read on each
            // pass because for multipliers it rises with value. Example with base 12: an x2 gate
            // (threshold 48) at progress 50 drops to 2 and becomes x3, whose threshold is 72.
            while (shootProgress >= activeStepThreshold()) {
                shootProgress -= activeStepThreshold();

                // Penalties soften one step at a time: ÷3 becomes ÷2, ÷2 becomes -3, and -3 counts
                // down through -2 and -1. The next step would reach 0, so the gate turns into +1
                // instead.
                if (op == OP_DIV) {
                    if (value > 2) {
                        value--;
                        changed |= 1;
                    } else {
                        op = OP_SUB;
                        value = 3;
                        changed |= 1;
                    }
                } else if (op == OP_SUB) {
                    value--;
                    changed |= 1;
                    if (value <= 0) {
                        op = OP_ADD;
                        value = 1;
                        changed |= 4;
                    }
                } else if (op == OP_ADD) {
                    // Addition stops at 99. Further steps still use up progress but set no flag.
                    if (value < 99) {
                        value++;
                        changed |= 1;
                    }
                } else if (op == OP_MUL) {
                    // At x6 progress is pinned to a full threshold and the loop exits.
                    // chargeFraction then reads 1, and each later hit lands back on the same
                    // pinned value.
                    if (value < 6) {
                        value++;
                        changed |= 1 | 2;
                    } else {
                        shootProgress = activeStepThreshold();
                        break;
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Spawn position and stats plus runtime flags. Size and collision radius are fixed at
     * construction from the type flags.
     */
    public static class ZombieUnit {
        public float x;
        public float z;
        public float radius;
        public float speed;
        public int hp;
        public int maxHp;
        public boolean isBrute;
        public boolean isBoss;
        public boolean isRunner;
        public boolean isShield;
        public float scale;
        public float summonTimer = 1.6f;
        public float hitFlash = 0f;
        public boolean dead = false;
        public boolean enraged = false;

        public ZombieUnit(float x, float z, int hp, float speed, boolean isBrute, boolean isBoss) {
            // This short form creates a unit that is neither runner nor shield.
            this(x, z, hp, speed, isBrute, isBoss, false, false);
        }

        public ZombieUnit(float x, float z, int hp, float speed, boolean isBrute, boolean isBoss, boolean isRunner, boolean isShield) {
            this.x = x;
            this.z = z;
            this.hp = hp;
            this.maxHp = hp;
            this.speed = speed;
            this.isBrute = isBrute;
            this.isBoss = isBoss;
            this.isRunner = isRunner;
            this.isShield = isShield;
            // When several flags are set, boss beats shield, shield beats brute, and brute beats
            // runner. Runners keep the plain 0.44 radius and differ only in scale.
            this.scale = isBoss ? 3.15f : (isShield ? 1.65f : (isBrute ? 1.45f : (isRunner ? 0.88f : 0.98f)));
            this.radius = isBoss ? 1.6f : (isShield ? 0.78f : (isBrute ? 0.65f : 0.44f));
        }
    }

    /**
     * A destructible target holding a reward. stackCount and bonusValue are set by the stacked
     * edge targets in buildStage.
     */
    public static class BarrelTarget {
        public float x;
        public float z;
        public int hp;
        public int maxHp;
        public int rewardType;
        public int stackCount = 1;
        public int bonusValue = 0;
        public float hitFlash = 0f;
        public boolean destroyed = false;

        public BarrelTarget(float x, float z, int hp, int rewardType) {
            this(x, z, hp, rewardType, 1, 0);
        }

        public BarrelTarget(float x, float z, int hp, int rewardType, int stackCount, int bonusValue) {
            this.x = x;
            this.z = z;
            // Hp is floored at 10, and maxHp copies the floored value.
            this.hp = Math.max(10, hp);
            this.maxHp = this.hp;
            this.rewardType = rewardType;
            this.stackCount = Math.max(1, stackCount);
            this.bonusValue = bonusValue;
        }

        public String rewardLabel() {
            switch (rewardType) {
                case REWARD_WEAPON_SMG: return "DUAL SMG";
                case REWARD_WEAPON_SHOTGUN: return "SHOTGUN";
                case REWARD_WEAPON_MINIGUN: return "MINIGUN";
                case REWARD_WEAPON_PLASMA: return "PLASMA";
                case REWARD_AIRSTRIKE: return "AIR STRIKE";
                case REWARD_TNT: return "TNT BLAST";
                case REWARD_GOLD_VAULT: return "+4 AGS VAULT";
                case REWARD_SQUAD_POD:
                // Squad pods and any unrecognised code show bonusValue, or 4 when bonusValue is
                // not positive.
                default: return "+" + (bonusValue > 0 ? bonusValue : 4) + " SQUAD";
            }
        }
    }

    /**
     * Output of buildStage. Gates are added left then right per section. Zombies are added section
     * by section, then the final group, with the boss always last.
     */
    public static class StageData {
        public int levelNumber;
        public String title;
        public String subtitle;
        public String difficultyTag;
        public Biome biome;
        public final List<MathGate> gates = new ArrayList<MathGate>();
        public final List<BarrelTarget> barrels = new ArrayList<BarrelTarget>();
        public final List<ZombieUnit> zombies = new ArrayList<ZombieUnit>();
        public float totalLength;
        public boolean hasMiddleDivider;
        public int bossHpPreview;
        public boolean procedural;
    }

    /**
     * Arrays are stored as passed, so changing one alters every stage that shares this palette.
     */
    public static class Biome {
        public final String name;
        public final float[] skyTop;
        public final float[] skyHorizon;
        public final float[] roadRgb;
        public final float[] shoulderRgb;
        public final float[] buildingRgb;
        public final float[] accentRgb;

        public Biome(String name, float[] skyTop, float[] skyHorizon, float[] roadRgb, float[] shoulderRgb, float[] buildingRgb, float[] accentRgb) {
            this.name = name;
            this.skyTop = skyTop;
            this.skyHorizon = skyHorizon;
            this.roadRgb = roadRgb;
            this.shoulderRgb = shoulderRgb;
            this.buildingRgb = buildingRgb;
            this.accentRgb = accentRgb;
        }
    }

    /**
     * Levels below 1 are built as level 1.
     */
    public static StageData buildStage(int levelNumber) {
        int n = Math.max(1, levelNumber);
        StageData data = new StageData();
        data.levelNumber = n;
        data.procedural = n > HANDCRAFTED_COUNT;
        data.biome = BIOMES[((n - 1) / 5) % BIOMES.length];
        // Only level 1 has no divider.
        data.hasMiddleDivider = n >= 2;

        String[] titles = new String[] {
                "BRIDGEHEAD ASSAULT", "STALKER AMBUSH", "MOVING GATES GAUNTLET",
                "TNT CONVOY BREAKER", "TITAN OVERLORD", "CANYON OVERDRIVE",
                "SHIFTING BARRICADE", "DOUBLE PENALTY SPLIT", "SHIELDED HORDE",
                "SANDSTORM TITAN", "CYBER OVERPASS", "LASER CORRIDOR",
                "PLASMA INTERCEPT", "SWARM PROTOCOL", "NEON JUGGERNAUT",
                "MOLTEN HIGHWAY", "VOLCANO BARRAGE", "INFERNO GATES",
                "HELLHOUND WAVE", "CITADEL TITAN", "ORBITAL LAUNCHPAD",
                "ZERO-G EXPRESS", "STARFIRE CORRIDOR", "APEX HORDE",
                "OMEGA OVERLORD", "SKYWAY VANGUARD", "SOLAR REACTOR RUN",
                "HYPERION BREACH", "IRON TITAN GAUNTLET", "FINAL FRONTLINE"
        };

        if (n <= HANDCRAFTED_COUNT) {
            data.title = titles[n - 1];
            data.subtitle = data.biome.name + " \u00b7 STAGE " + n + " / " + HANDCRAFTED_COUNT;
        } else {
            data.title = "ENDLESS OPS #" + n;
            // The endless tier rises every five levels past the fixed count: levels 31-35 are tier
            // 1 and level 36 is tier 2.
            data.subtitle = data.biome.name + " \u00b7 INFINITE TIER " + (((n - HANDCRAFTED_COUNT - 1) / 5) + 1);
        }
        // The nightmare tier is n/10+1, so level 16 is tier 2 and level 30 is tier 4.
        data.difficultyTag = n <= 2 ? "RECRUIT \u00b7 STARTER" : n <= 6 ? "VETERAN \u00b7 MOVING GATES" : n <= 15 ? "ELITE \u00b7 SHIELDED TITAN" : "NIGHTMARE \u00b7 TIER " + (n / 10 + 1);

        // On fixed levels the base threshold rises by 4 every third level, from 12 at level 1 to
        // 52 at level 30. Past that it starts at 52+5 = 57 at level 31 and grows with the square
        // root, capped at 96.
        int shootStep = n <= HANDCRAFTED_COUNT ? (12 + (n / 3) * 4) : Math.min(96, 52 + (int) Math.round(Math.sqrt(n - HANDCRAFTED_COUNT) * 5.0));
        // The fixed-level curve adds 0.36 per level, plus 0.22 per level past 15. Level 30 gives 1
        // + 10.44 + 3.3 = 14.74, and the endless branch starts from that same figure. Level 31
        // gives 14.74 + 0.22 + 0.85 = 15.81.
        float difficulty = n <= HANDCRAFTED_COUNT ? (1.0f + ((n - 1) * 0.36f) + (n > 15 ? (n - 15) * 0.22f : 0f)) : (14.740001f + ((n - HANDCRAFTED_COUNT) * 0.22f) + (float) Math.sqrt(n - HANDCRAFTED_COUNT) * 0.85f);
        int pairId = 1;
        // Levels 1-4 have 4 sections, with one more every four levels, reaching the cap of 9 at
        // level 21.
        int sectionCount = Math.min(9, 4 + ((n - 1) / 4));
        float sectionLength = 28f;
        float startZ = 98f;
        // Four sections give 98 + 4*28 = 210. Each section's gates sit at i*28 + 26.
        data.totalLength = startZ + sectionCount * sectionLength;
        // The layout depends on the exact sequence of random calls. Adding, removing or reordering
        // any call, including calls skipped by short-circuit tests, shifts every later value for
        // that level.
        Random random = new Random(918273L + n * 25559408113L);
        // The pattern cycles 0..4 by level and switches variants: 1 adds narrow lanes and extra
        // runners, 2 adds motion and penalty finales, 3 forces TNT, and 4 forces penalty finales.
        int pattern = (n - 1) % 5;

        for (int i = 0; i < sectionCount; i++) {
            float gateZ = i * sectionLength + 26f;
            // When i+n is even the side is fixed by section parity and no random value is drawn.
            // Otherwise a 55% draw decides. Only the ordinary branch below uses it.
            boolean penaltyOnLeft = ((i + n) % 2 == 0) ? (i % 2 == 1) : (random.nextFloat() < 0.55f);
            // There is no motion before level 3. After that, gates move on pattern-2 levels, on
            // odd sections, or everywhere from level 12. Amplitude is 0.75 plus 0.04 per level,
            // capped at +0.60, which is reached at level 15.
            float oscAmp = (n < 3 || !(pattern == 2 || i % 2 == 1 || n >= 12)) ? 0f : (0.75f + Math.min(0.60f, n * 0.04f));
            float oscSpeed = oscAmp <= 0f ? 0f : (1.35f + (i % 2) * 0.45f + Math.min(0.80f, n * 0.02f));
            float basePhase = i * 1.4f + n * 0.6f;
            int op;
            int value;
            int op2;
            int value2;

            // Level 1's first two sections are fixed. The first offers +3 or x2, and the second
            // offers -2 or +4.
            if (n == 1 && i == 0) {
                op = OP_ADD; value = 3;
                op2 = OP_MUL; value2 = 2;
            } else if (n == 1 && i == 1) {
                op = OP_SUB; value = 2;
                op2 = OP_ADD; value2 = 4;
            } else if (n >= 3 && i == sectionCount - 1 && (pattern == 2 || pattern == 4 || random.nextFloat() < 0.40f)) {
                op = (n >= 5 && random.nextBoolean()) ? OP_DIV : OP_SUB;
                // Division is always ÷2. Subtraction is 3 plus up to min(6, 2+n/3)-1, so at level
                // 3 it is 3 to 5.
                value = op == OP_DIV ? 2 : (3 + random.nextInt(Math.min(6, 2 + n / 3)));
                op2 = OP_SUB;
                value2 = 2 + random.nextInt(Math.min(5, 2 + n / 4));
            } else {
                // Even sections always offer a multiplier, mostly x2 with a 30% chance of x3. Odd
                // sections get one only on a 45% draw, otherwise +2 to +6. From level 4 the other
                // side becomes division 38% of the time.
                boolean beneficial = (i % 2 == 0) || (random.nextFloat() < 0.45f);
                op = beneficial ? OP_MUL : OP_ADD;
                value = op == OP_MUL ? (random.nextFloat() < 0.30f ? 3 : 2) : (2 + random.nextInt(5));
                boolean penalty = n >= 4 && random.nextFloat() < 0.38f;
                op2 = penalty ? OP_DIV : OP_SUB;
                value2 = penalty ? (n >= 12 ? 3 : 2) : (2 + random.nextInt(Math.min(9, 2 + n / 2)));
                // The swap puts the penalty gate in the left lane.
                if (penaltyOnLeft) {
                    int tempOp = op; op = op2; op2 = tempOp;
                    int tempValue = value; value = value2; value2 = tempValue;
                }
            }

            // Only the left gate narrows, on odd sections of pattern-1 levels from level 6.
            float laneWidth = (n >= 6 && pattern == 1 && i % 2 == 1) ? 2.85f : 3.20f;
            MathGate leftGate = new MathGate(-1.90f, gateZ, op, value, pairId, shootStep, oscAmp, oscSpeed, basePhase);
            leftGate.width = laneWidth;
            MathGate rightGate = new MathGate( 1.90f, gateZ, op2, value2, pairId, shootStep, oscAmp, oscSpeed, basePhase + 3.14f);
            rightGate.width = 3.20f;
            data.gates.add(leftGate);
            data.gates.add(rightGate);
            pairId++;

            // Barrels and the zombie wave sit in opposite lanes, 12.5 units past each gate pair.
            float barrelBaseZ = gateZ + 12.5f;
            boolean leftBarrel = ((i + n + pattern) % 2 == 0);
            float barrelLaneX = leftBarrel ? -1.90f : 1.90f;
            float zombieLaneX = leftBarrel ? 1.90f : -1.90f;
            int barrelCount = (pattern == 3 || i == sectionCount - 1 || n >= 5) ? 2 : 1;
            if (n >= 4 && i == 1) barrelCount = 2;

            for (int b = 0; b < barrelCount; b++) {
                float barrelZ = barrelBaseZ + b * 4.2f;
                // Level 1, section 0, first barrel: round(44 * 1.24) = 55.
                int barrelHp = Math.round((44 + i * 34 + b * 55) * (1.0f + n * 0.24f));
                int reward;
                // The last barrel in each section gives a weapon chosen by section index, with an
                // air strike in the final section. Any earlier barrel draws TNT, a gold vault or a
                // squad pod.
                if (b == barrelCount - 1) {
                    if (i >= sectionCount - 1) reward = REWARD_AIRSTRIKE;
                    else if (i == 2) reward = REWARD_WEAPON_MINIGUN;
                    else if (i == 1) reward = n >= 6 ? REWARD_WEAPON_PLASMA : REWARD_WEAPON_SHOTGUN;
                    else reward = REWARD_WEAPON_SMG;
                } else {
                    // On pattern 3 the TNT test short-circuits, so no random values are drawn
                    // here.
                    reward = (pattern == 3 || random.nextFloat() < 0.45f) ? REWARD_TNT : (i > 0 && random.nextFloat() < 0.35f ? REWARD_GOLD_VAULT : REWARD_SQUAD_POD);
                }
                data.barrels.add(new BarrelTarget(barrelLaneX + (random.nextFloat() - 0.5f) * 0.35f, barrelZ, barrelHp, reward));
            }

            // A stacked target stands on the outer edge at x ±3.12 in the first, every odd-indexed
            // and the last section.
            if (i == 0 || i % 2 == 1 || i == sectionCount - 1) {
                float stackLaneX = ((i + n) % 2 == 0) ? -3.12f : 3.12f;
                int stackCount = (n >= 3 && i >= 1) ? 3 : 2;
                // Level 3, section 1 gives a three-stack with a bonus of 6 + 3 = 9. Level 1,
                // section 0 gives a two-stack with a bonus of 4 + 0 = 4.
                int stackBonus = stackCount >= 3 ? (6 + Math.min(8, n)) : (4 + Math.min(5, n / 2));
                int reward = (i == sectionCount - 1 && n >= 2) ? REWARD_WEAPON_MINIGUN : (i == 1 && n >= 4 ? REWARD_WEAPON_PLASMA : REWARD_SQUAD_POD);
                // Level 1, section 0 with two stacks: round((78 + 84) * 1.28) = 207.
                int stackHp = Math.round((78 + i * 48 + stackCount * 42) * (1.0f + n * 0.28f));
                data.barrels.add(new BarrelTarget(stackLaneX, barrelBaseZ + 2.2f, stackHp, reward, stackCount, stackBonus));
            }

            // Five more zombies than waveSize are always spawned, so the last two indexes,
            // waveSize+3 and waveSize+4, exist in every wave.
            int waveSize = Math.min(14, n / 2 + i * 2 + (pattern == 1 ? 3 : 0));
            int zombieCount = waveSize + 5;
            for (int zIndex = 0; zIndex < zombieCount; zIndex++) {
                // The last index becomes a shield in the final two sections from level 5, and
                // otherwise a brute from level 3. From level 7 the second-to-last is also a brute.
                // Runners take every third index from level 2, or all remaining units on pattern
                // 1.
                boolean isShield = n >= 5 && i >= sectionCount - 2 && zIndex == waveSize + 4;
                boolean isBrute = !isShield && n >= 3 && (zIndex == waveSize + 4 || n >= 7 && zIndex == waveSize + 3);
                boolean isRunner = !isShield && !isBrute && n >= 2 && (zIndex % 3 == 0 || pattern == 1);
                // Even indexes gather in the zombie lane and odd ones spread across the road. The
                // final x is clamped to ±3.
                float laneX = zIndex % 2 == 0 ? zombieLaneX : (random.nextFloat() - 0.5f) * 5.2f;
                float x = Math.max(-3f, Math.min(3f, laneX + (random.nextFloat() - 0.5f) * 1.1f));
                // Zombies form rows of three, 1.9 apart, starting 1.5 before the barrels.
                float z = barrelBaseZ - 1.5f + (zIndex / 3) * 1.9f + random.nextFloat() * 0.8f;
                // A plain zombie on level 1, section 0 has round(30 * 1 * 1) = 30 hp. Each later
                // section adds 20% to the base.
                int hp = Math.round((isShield ? 185 : (isBrute ? 92 : (isRunner ? 22 : 30))) * difficulty * (1.0f + i * 0.2f));
                float speed = isRunner ? (3.2f + Math.min(2.0f, n * 0.08f))
                        : (isShield ? 1.25f : (1.7f + Math.min(2.0f, n * 0.06f) + random.nextFloat() * 0.45f));
                data.zombies.add(new ZombieUnit(x, z, hp, speed, isBrute, false, isRunner, isShield));
            }

            // Mid-stage shielded titan
            if (n >= 4 && i == sectionCount / 2) {
                // Both the brute and shield flags are set, so scale and radius come from the
                // shield branch. Hp is 320 × difficulty.
                data.zombies.add(new ZombieUnit(0f, barrelBaseZ + 2.5f, Math.round(320f * difficulty), 1.35f, true, false, false, true));
            }
        }

        // The final group and the boss are placed 10 units before the stage end.
        float finalGateZ = data.totalLength - 10f;

        // The group holds min(15, 2+n/2) + 8 units in rows of five, from x -2.6 to 2.6. Rows are 2
        // apart, starting 7.5 before the boss.
        for (int i = 0; i < Math.min(15, 2 + n / 2) + 8; i++) {
            float x = -2.6f + (i % 5) * 1.30f;
            float z = finalGateZ - 7.5f + (i / 5) * 2.0f;
            boolean isShield = n >= 4 && (i == 2 || i == 7);
            boolean isBrute = !isShield && (i % 3 == 0);
            boolean isRunner = !isShield && !isBrute && (n >= 2) && (i % 2 == 1);
            int hp = Math.round((isShield ? 145 : (isBrute ? 68 : 34)) * difficulty);
            data.zombies.add(new ZombieUnit(x, z, hp, isRunner ? 2.85f : 1.55f, isBrute, false, isRunner, isShield));
        }

        // The fixed-level boss has 950 hp at level 1 and 1530 at level 2. The endless branch's
        // 17770 equals 950 + 29*580, so together with the same power term it starts from the
        // level-30 value and adds growth terms.
        int bossHp = n <= HANDCRAFTED_COUNT
                ? Math.round(950f + (n - 1) * 580f + (float) Math.pow(Math.max(0, n - 2), 1.38) * 190f)
                : Math.round(17770f + (float) Math.pow(HANDCRAFTED_COUNT - 2, 1.38) * 190f + (n - HANDCRAFTED_COUNT) * 720f + (float) Math.pow(n - HANDCRAFTED_COUNT, 1.08) * 210f);
        data.bossHpPreview = bossHp;
        // The boss is always the last zombie added. Its speed is 1.55 plus 0.038 per level, capped
        // at +1.05, which is reached at level 28.
        data.zombies.add(new ZombieUnit(0f, finalGateZ, bossHp, 1.55f + Math.min(1.05f, n * 0.038f), false, true));
        return data;
    }
}
