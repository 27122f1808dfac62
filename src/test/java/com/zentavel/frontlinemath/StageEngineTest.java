package com.zentavel.frontlinemath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage generation: handcrafted and endless stages, and the math gate rules they are built of. */
public class StageEngineTest {

    @Test
    public void buildsHandcraftedAndEndlessStages() {
        StageEngine.StageData one = StageEngine.buildStage(1);
        assertEquals("BRIDGEHEAD ASSAULT", one.title);
        assertFalse(one.procedural);
        assertEquals(210f, one.totalLength, 0f);
        assertEquals(8, one.gates.size());
        assertEquals("+3", one.gates.get(0).label());
        assertEquals("x2", one.gates.get(1).label());
        StageEngine.ZombieUnit boss = one.zombies.get(one.zombies.size() - 1);
        assertTrue(boss.isBoss);
        assertEquals(950, boss.hp);
        // Levels below 1 are level 1.
        assertEquals(1, StageEngine.buildStage(0).levelNumber);

        assertEquals("FINAL FRONTLINE", StageEngine.buildStage(30).title);
        StageEngine.StageData endless = StageEngine.buildStage(36);
        assertTrue(endless.procedural);
        assertEquals("ENDLESS OPS #36", endless.title);
        assertTrue(endless.subtitle.endsWith("INFINITE TIER 2"));
        assertEquals(StageEngine.BIOMES[2], endless.biome);
        assertEquals(18, endless.gates.size());
        assertTrue(endless.zombies.get(endless.zombies.size() - 1).hp > StageEngine.buildStage(30).bossHpPreview);

        // A level lays out the same way every time it is built.
        StageEngine.StageData again = StageEngine.buildStage(36);
        for (int i = 0; i < endless.gates.size(); i++) {
            assertEquals(endless.gates.get(i).label(), again.gates.get(i).label());
        }
        assertEquals(endless.zombies.get(7).x, again.zombies.get(7).x, 0f);
    }

    @Test
    public void gatesChangeUnderFireAndApplyToTheSquad() {
        StageEngine.MathGate sub = new StageEngine.MathGate(0f, 10f, StageEngine.OP_SUB, 2, 1, 8, 0f, 0f, 0f);
        assertEquals(1, sub.absorbShot(8));
        assertEquals("-1", sub.label());
        // Reaching zero flips the gate to +1.
        assertEquals(5, sub.absorbShot(8));
        assertTrue(sub.isBeneficial());
        assertEquals("+1", sub.label());

        StageEngine.MathGate div = new StageEngine.MathGate(0f, 10f, StageEngine.OP_DIV, 2, 1, 10, 0f, 0f, 0f);
        assertEquals(0, div.absorbShot(13));
        assertEquals(1, div.absorbShot(1));
        assertEquals("-3", div.label());

        StageEngine.MathGate mul = new StageEngine.MathGate(0f, 10f, StageEngine.OP_MUL, 5, 1, 8, 0f, 0f, 0f);
        assertEquals(3, mul.absorbShot(10000));
        assertEquals("x6", mul.label());
        assertEquals(1f, mul.chargeFraction(), 0f);

        assertEquals(3, new StageEngine.MathGate(0f, 0f, StageEngine.OP_DIV, 2, 1, 8, 0f, 0f, 0f).applyToSquad(7));
        assertEquals(1, new StageEngine.MathGate(0f, 0f, StageEngine.OP_DIV, 3, 1, 8, 0f, 0f, 0f).applyToSquad(2));
        assertEquals(0, new StageEngine.MathGate(0f, 0f, StageEngine.OP_SUB, 5, 1, 8, 0f, 0f, 0f).applyToSquad(3));
        assertEquals(12, new StageEngine.MathGate(0f, 0f, StageEngine.OP_MUL, 3, 1, 8, 0f, 0f, 0f).applyToSquad(4));
    }
}
