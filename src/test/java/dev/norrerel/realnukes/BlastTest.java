package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/** 1 kt blasts (jobs 13, 14): a B83 at stage 2, fired by the detonator or set off by a fuse. */
class BlastTest {
    private static final Set<String> MELT = Set.of("minecraft:basalt", "minecraft:blackstone", "minecraft:magma_block");

    /** A B83 placed at x y z (nose to the north), primary and firing set seated, bracket struck, detonator linked. */
    static String armed(int x, int y, int z) {
        String at = x + " " + y + " " + z;
        return "give realnukes:b83\ngive realnukes:plutonium_primary\ngive realnukes:electronics_firing_set\ngive realnukes:detonator\n"
                + "hold realnukes:b83\nuse " + x + " " + (y - 1) + " " + z + "\nhold realnukes:plutonium_primary\nuse " + at
                + "\nhold realnukes:electronics_firing_set\nuse " + at + "\nhold\nuse " + at
                + "\nhold realnukes:detonator\nsneak on\nuse " + x + " " + y + " " + (z - 1) + "\nsneak off\n";
    }

    static int top(Play p, int x, int z) { return p.ex.level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1; }

    static int count(Play p, String id, int x1, int y1, int z1, int x2, int y2, int z2) {
        int n = 0;
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) if (p.block(x, y, z).equals(id)) n++;
        return n;
    }

    /** Runs the setup, fires the detonator and ticks until the blast reaches phase 2; answers what was printed. */
    static List<String> fire(Play p, String setup) {
        List<String> out = new ArrayList<>(p.run(setup + "useair"));
        for (int i = 0; i < 2000 && DetonationManager.anyActive(p.ex.level); i++) out.addAll(p.run("tick"));
        assertFalse(DetonationManager.anyActive(p.ex.level));
        return out;
    }

    static LivingEntity mob(Play p, String name) {
        for (Entity e : p.ex.level.entities) if (e.name.equals(name)) return (LivingEntity) e;
        throw new AssertionError(name);
    }

    @Test
    void firedSurfaceBurstCratersScorchesFlattensAndHurtsByFlashAndShock() {
        try (Play p = new Play()) {
            List<String> out = fire(p, armed(0, 61, 0) + """
                    summon 5 61 5
                    summon 0 61 30
                    summon 1000 61 0
                    fill -2 61 27 2 64 27 minecraft:obsidian
                    fill 58 61 -3 64 64 3 minecraft:oak_planks
                    fill 59 61 -2 63 63 2 minecraft:air
                    tp 0.5 61 120.5
                    """);
            out.addAll(p.run("tick 100"));
            assertTrue(out.contains("[sound] minecraft:entity.generic.explode 400.00 0.55 at 0 63 0"), out.toString());
            assertTrue(out.contains("[particles] minecraft:explosion_emitter 12 at 0.5 63.0 0.5"));

            // Bowl: craterDepth deep at ground zero; lip heaped past the rim; scorch beyond.
            assertEquals(60 - Math.round(Physics.craterDepth(1)), top(p, 0, 0));
            long lip = 60 + Math.round(Physics.lipHeightAt(30, 1));
            assertTrue(top(p, 30, 0) == lip || top(p, 30, 0) == lip + 1, "lip " + top(p, 30, 0));
            assertEquals(60, top(p, 50, 20));
            assertTrue(Set.of("minecraft:basalt", "minecraft:blackstone").contains(p.block(50, 60, 20)), p.block(50, 60, 20));

            // The hut 60 blocks out is gone, and some of it burns.
            assertEquals(0, count(p, "minecraft:oak_planks", 58, 61, -3, 64, 64, 3));
            assertTrue(count(p, "minecraft:fire", 58, 61, -3, 64, 65, 3) > 0);

            // Near ground zero the flash kills; the wall shields mob2 from it; mob3, beyond the flash's
            // reach, takes the shock's few points and is pushed away; the player hears the shock arrive.
            assertEquals(0, mob(p, "mob1").health);
            assertTrue(out.stream().noneMatch(l -> l.startsWith("[hurt] mob2") && l.contains("inFire")));
            LivingEntity far = mob(p, "mob3");
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[hurt] mob3") && l.contains("explosion")));
            assertTrue(far.health > 0 && far.health < 10 && far.secondsOnFire == 0 && far.motion.f_82479_ > 0, far.health + " " + far.motion);
            assertTrue(out.contains("[sound] minecraft:entity.generic.explode 4.00 0.60 at 0 61 120"));

            // Magma in the bowl cools to blackstone after its delay.
            int magma = count(p, "minecraft:magma_block", -19, 50, -19, 19, 55, 19);
            assertTrue(magma > 0);
            p.run("tick 3600");
            assertEquals(0, count(p, "minecraft:magma_block", -19, 50, -19, 19, 55, 19));
        }
    }

    @Test
    void airburstContainedAndWaterBurstsShapeTheGroundAsComputed() {
        // Airburst from a 20-block pillar: the void below it takes the pillar, and the bowl is shallower.
        try (Play p = new Play()) {
            fire(p, "fill 0 61 0 0 80 0 minecraft:stone\n" + armed(0, 81, 0));
            assertEquals("minecraft:air", p.block(0, 70, 0));
            assertEquals(60 - Math.round(Physics.craterDepth(1) * Physics.craterFactor(20)), top(p, 0, 0));
        }
        // Contained: a stemmed shaft 90 deep. A cavity, the ground above sunk, heard but no shock.
        try (Play p = new Play()) {
            List<String> out = fire(p, "fill 0 -29 -1 0 60 0 minecraft:air\n" + armed(0, -29, 0)
                    + "fill 0 -28 -1 0 60 0 minecraft:stone\nsummon 20 61 20\n");
            int half = (int) Physics.cavityRadius(1);
            assertEquals("minecraft:air", p.block(0, -29 + half, 0));
            assertEquals("minecraft:air", p.block(0, -29 - half, 0));
            assertEquals("minecraft:stone", p.block(0, -28 + half, 0));
            assertTrue(MELT.contains(p.block(0, -30 - half, 0)), p.block(0, -30 - half, 0));
            // Subsidence: half the cavity radius at the centre, give or take half a block.
            assertTrue(top(p, 0, 0) >= 54 && top(p, 0, 0) <= 55, "subsided to " + top(p, 0, 0));
            assertTrue(out.contains("[sound] minecraft:entity.generic.explode 160.00 0.12 at 0 -29 0"));
            assertTrue(out.stream().noneMatch(l -> l.startsWith("[hurt]") || l.contains("explode 400")), out.toString());
            assertEquals(10, mob(p, "mob1").health);
        }
        // Shallow buried: 62 deep, short of containment. The crater is widened past the lip radius and
        // carved out to its rim, with no wall left standing at the lip radius.
        try (Play p = new Play()) {
            fire(p, "fill 0 -1 -1 0 60 0 minecraft:air\n" + armed(0, -1, 0) + "fill 0 0 -1 0 60 0 minecraft:stone\n");
            assertTrue(top(p, 40, 0) < 50, "top at 40: " + top(p, 40, 0));
        }
        // Water burst from a platform in a sea 20 deep: the crater in the sea floor fills with water.
        try (Play p = new Play()) {
            fire(p, "fill -60 41 -60 60 60 60 minecraft:water\nfill 0 41 0 0 60 0 minecraft:stone\n" + armed(0, 61, 0));
            int floor = 40 - (int) Math.round(Physics.craterDepth(1));
            assertEquals("minecraft:water", p.block(0, 60, 0));
            assertEquals("minecraft:water", p.block(0, floor + 1, 0));
            assertNotEquals("minecraft:water", p.block(0, floor, 0));
        }
    }

    @Test
    void craterBesideALakeFloodsAndTheCaveBelowCollapses() {
        try (Play p = new Play()) {
            fire(p, "fill 25 56 -12 45 60 12 minecraft:water\nfill -5 30 -5 5 35 5 minecraft:air\n" + armed(0, 61, 0));
            p.run("tick 120");
            assertEquals("minecraft:water", p.block(0, 60, 0));
            assertEquals("minecraft:water", p.block(0, 52, 0));
            assertEquals("minecraft:water", p.block(10, 58, 0));
            int air = count(p, "minecraft:air", -5, 30, -5, 5, 35, 5);
            assertTrue(air < 11 * 11 * 6 / 2, "cave still open: " + air);
            assertTrue(count(p, "minecraft:cobblestone", -5, 30, -5, 5, 35, 5) > 0);
        }
    }

    @Test
    void fuseBeepsRisingThenDetonatesAndAnyActiveHoldsUntilPhase2() {
        try (Play p = new Play()) {
            ServerLevel level = p.ex.level;
            p.run("setblock 3 61 3 minecraft:obsidian");
            assertFalse(DetonationManager.anyActive(level));
            DetonationManager.arm(level, new BlockPos(3, 61, 3), 0);
            List<Float> pitches = p.run("tick 199").stream().filter(l -> l.startsWith("[sound] minecraft:block.note_block.pling"))
                    .map(l -> Float.parseFloat(l.split(" ")[3])).toList();
            assertEquals(12, pitches.size());
            for (int i = 1; i < pitches.size(); i++) assertTrue(pitches.get(i) > pitches.get(i - 1), pitches.toString());
            assertEquals("minecraft:obsidian", p.block(3, 61, 3));
            assertFalse(DetonationManager.anyActive(level));

            List<String> out = p.run("tick");
            assertEquals("minecraft:air", p.block(3, 61, 3));
            assertTrue(out.contains("[sound] minecraft:entity.generic.explode 400.00 0.55 at 3 63 3"));
            assertTrue(DetonationManager.anyActive(level));
            int ticks = 0;
            while (DetonationManager.anyActive(level) && ticks < 2000) { p.run("tick"); ticks++; }
            assertTrue(ticks < 2000, "still active");
            assertEquals(60 - Math.round(Physics.craterDepth(1)), top(p, 3, 3));
        }
    }
}
