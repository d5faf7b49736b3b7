/*
 * Plays the mod's other bombs through fresh Play sessions, built from script constants that extend
 * one another: a placed F475, the same opened with both parts, then closed; an 8R943 with its set
 * cabled. Each bomb is followed through placing into its cells, assembly or setting, pick-up with
 * its state kept, and the refusals. Replies are checked with expect or has, and blocks with block
 * or allAir. The detonator tests link at a cell away from the origin and fire, or are turned away
 * by a bomb that is not ready.
 */
package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** F475 RV, 8R943 with its firing set and the coder, SN-1044A, SN-2080C, 1R4V, and the detonator on them. */
class OtherBombsTest {
    /** An F475 placed on the grass at 0 60 -4: origin 0 61 -4, its far corner 1 63 -3. */
    private static final String F475 = "hold realnukes:f485\nuse 0 60 -4\n";
    /**
     * The firing unit is used on 1 62 -3, not the origin: the twelve cells span 0..1, 61..63,
     * -4..-3, origin part=0 to far corner part=11.
     */
    private static final String F475_OPEN = F475 + "hold realnukes:f475_physics_package\nuse 0 61 -4\nhold realnukes:f475_firing_unit\nuse 1 62 -3\n";
    /**
     * An empty-hand press closes the open RV; closed and complete, it reads stage=3.
     */
    private static final String F475_CLOSED = F475_OPEN + "hold\nuse 0 61 -4\n";
    /** An 8R943 at 0 61 -8 (up to 2 63 -6) and a firing set hard against its north face, 0 61 -9 to 2 61 -9. */
    private static final String R8R943_CABLED = "hold realnukes:r8r943\nuse 0 60 -8\nhold realnukes:firing_set_8r943\nuse 0 60 -9\n";

    /**
     * Both corners are included, and the scan stops at the first cell that is not air.
     */
    private static boolean allAir(Play p, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) if (!p.block(x, y, z).equals("minecraft:air")) return false;
        return true;
    }

    /**
     * Each text must occur inside some reply line; one line may satisfy several texts, and a
     * failure shows every reply.
     */
    private static void has(List<String> out, String... texts) {
        for (String t : texts) assertTrue(out.stream().anyMatch(l -> l.contains(t)), "expected \"" + t + "\" in " + out);
    }

    @Test
    void f475IsAssembledClosedOpenedAndPickedUpWithItsStage() {
        try (Play p = new Play()) {
            has(p.run(F475_CLOSED), "F475 physics package seated", "firing unit set on the package", "RV closed - F475 complete, 2.5 Mt");
            assertEquals("realnukes:f485[part=11,stage=3]", p.block(1, 63, -3));
            // An empty hand on any cell opens the closed RV.
            p.expect("use 1 61 -3", "RV opened.");
            p.expect("attack 1 63 -3", "F475 picked up, assembly remembered.");
            assertTrue(allAir(p, 0, 61, -4, 1, 63, -3));
            // Placed again at 4 60 -4, it rebuilds the twelve cells at stage=2, the open state
            // with both parts.
            p.run("use 4 60 -4");
            assertEquals("realnukes:f485[part=0,stage=2]", p.block(4, 61, -4));
            assertEquals("realnukes:f485[part=11,stage=2]", p.block(5, 63, -3));
        }
    }

    @Test
    void f475RefusesCrampedPlacingAndPartsOutOfOrderAndFallsApartFromAnyCell() {
        try (Play p = new Play()) {
            // Stone in the far corner blocks placing altogether.
            p.run("setblock 1 63 -3 minecraft:stone\n" + F475);
            assertEquals("minecraft:air", p.block(0, 61, -4));
            p.run("setblock 1 63 -3 minecraft:air\nuse 0 60 -4");
            p.expect("hold realnukes:f475_firing_unit\nuse 0 61 -4", "Seat the F475 physics package first.");
            p.expect("hold realnukes:f475_physics_package\nuse 0 61 -4\nhold realnukes:f475_physics_package\nuse 0 61 -4",
                    "The physics package is already seated.");
            p.expect("hold realnukes:f475_firing_unit\nuse 0 61 -4\nhold\nuse 0 61 -4\nhold realnukes:f475_firing_unit\nuse 0 61 -4",
                    "RV is closed - open it (empty hand) to work inside.");
            // Refused parts are not used up.
            assertEquals(1, p.ex.player.inventory.getSelected().getCount());
            p.expect("hold minecraft:stone\nuse 0 61 -4", "Soviet RV, F475 - fixed 2.5 Mt");
            // In creative, breaking one middle cell removes all twelve.
            p.run("creative on\nattack 1 62 -3");
            assertTrue(allAir(p, 0, 61, -4, 1, 63, -3));
        }
    }

    @Test
    void toolBoxEmptiesAnOpenF475TopPartFirst() {
        try (Play p = new Play()) {
            p.expect(F475_CLOSED + "hold realnukes:tool_box\nsneak on\nuse 1 63 -3", "The RV is closed. Open it first - empty hand.");
            p.run("sneak off\nhold\nuse 0 61 -4\nhold realnukes:tool_box\nsneak on");
            // Thirty-six gives of 64 stone fill slots 1 to 35 beside the tool box in slot 0, so
            // nothing can come out and stage=2 stays.
            p.expect("give minecraft:stone 64\n".repeat(36) + "use 1 63 -3", "No room in your inventory - nothing was removed.");
            assertTrue(p.block(0, 61, -4).contains("stage=2"));
            // Only slots 1 and 2 are freed: the firing unit comes out first into slot 1, then the
            // package into slot 2, leaving stage=0.
            p.run("select 1\nhold\nselect 2\nhold\nselect 0");
            has(p.run("use 1 63 -3\nuse 1 63 -3"), "Electronics and Firing Unit lifted out.", "F475 Physics Package lifted out.");
            assertEquals("realnukes:f485[part=11,stage=0]", p.block(1, 63, -3));
            has(p.run("inv"), "slot 1: 1 realnukes:f475_firing_unit", "slot 2: 1 realnukes:f475_physics_package");
            p.expect("use 1 63 -3", "The RV is empty. Break it by hand to take it.");
            p.expect(R8R943_CABLED + "hold realnukes:tool_box\nuse 2 61 -9", "No tool needed here");
        }
    }

    @Test
    void r8r943IsCabledCodedCasedAndPickedUp() {
        try (Play p = new Play()) {
            p.expect("hold realnukes:r8r943\nuse 0 60 -8", "8R943 physics package set down - 20 MEGATONS");
            p.expect("hold realnukes:firing_set_8r943\nuse 0 60 -3",
                    "Firing set cabled to the 8R943. It works here, but for the cables to line up put it at 0 61 -9");
            // i runs 0..26 with x = i % 3, y = 61 + i / 9, z = -8 + i / 3 % 3, covering all 27
            // cells; i = 14 gives 2 62 -7.
            for (int i = 0; i < 27; i++) assertTrue(p.block(i % 3, 61 + i / 9, -8 + i / 3 % 3).contains("stage=1"), "cell " + i);
            // Coding through the set at 0..2 61 -3 reaches the package and sets stage=2 up to its
            // far corner, part 26.
            p.expect("hold realnukes:cursed_analog_coder\nuse 2 61 -3", "Cursed analog coder accepted - 8R943 sequence set, 20 Mt live.");
            assertEquals("realnukes:r8r943[cased=0,part=26,stage=2]", p.block(2, 63, -6));
            // Casing sets cased=1 on the cells, and lifting the body off hands the container back.
            p.expect("hold realnukes:soviet_container\nuse 1 63 -7", "RV body lowered over the 8R943.");
            assertEquals("realnukes:r8r943[cased=1,part=0,stage=2]", p.block(0, 61, -8));
            p.expect("use 2 62 -6", "RV body lifted off.");
            assertEquals("1 realnukes:soviet_container", p.ex.player.inventory.getSelected().toString());
            p.run("use 2 62 -6");
            // Picked up while cased, the package returns with its container: container in slot 0,
            // package in slot 1.
            p.expect("attack 1 62 -7", "8R943 physics package picked up.");
            p.expect("attack 1 61 -3", "Firing set picked up.");
            assertTrue(allAir(p, 0, 61, -8, 2, 63, -3));
            has(p.run("inv"), "slot 0: 1 realnukes:soviet_container", "slot 1: 1 realnukes:r8r943", "slot 2: 1 realnukes:firing_set_8r943");
        }
    }

    @Test
    void firingSetNeedsItsTwoCellsCablesOnlyNearAndUnlinksWhenAnyCellBreaks() {
        try (Play p = new Play()) {
            // Stone on the set's third cell stops it being placed at all.
            p.run("setblock 2 61 -9 minecraft:stone\n" + R8R943_CABLED);
            assertEquals("minecraft:air", p.block(0, 61, -9));
            List<String> out = p.run("setblock 2 61 -9 minecraft:air\nuse 0 60 -9");
            has(out, "Firing set laid in square with the package - both cables meet.");
            // A set laid square against the package reads linked=1 in each cell.
            assertEquals("realnukes:firing_set_8r943[linked=1,part=1]", p.block(1, 61, -9));
            assertEquals("realnukes:firing_set_8r943[linked=1,part=2]", p.block(2, 61, -9));
            p.expect("hold\nuse 2 61 -9", "cabled to an 8R943. Use the cursed analog coder on this unit.");
            p.expect("hold realnukes:cursed_analog_coder\nuse 1 61 -9\nuse 1 61 -9", "The 8R943 is already coded.");
            // A second set by a coded package is not cabled, and breaking it leaves the package coded.
            p.expect("hold realnukes:firing_set_8r943\nuse 0 60 -12", "That 8R943 already has a firing set cabled to it.");
            // Breaking the uncabled second set leaves the package coded; breaking the cabled one
            // clears its three cells and resets the package to stage=0.
            p.run("creative on\nattack 0 61 -12\ncreative off");
            assertTrue(p.block(0, 61, -8).contains("stage=2"));
            p.run("creative on\nattack 2 61 -9\ncreative off");
            assertTrue(allAir(p, 0, 61, -9, 2, 61, -9));
            assertTrue(p.block(0, 61, -8).contains("stage=0") && p.block(2, 63, -6).contains("stage=0"));
            // At 20..22 61 -9 the set is 18 blocks from the package's east face, so it stays
            // linked=0.
            p.expect("hold realnukes:firing_set_8r943\nuse 20 60 -9", "Firing set is loose - no 8R943 within 8 blocks.");
            assertEquals("realnukes:firing_set_8r943[linked=0,part=2]", p.block(22, 61, -9));
            p.expect("hold realnukes:cursed_analog_coder\nuse 21 61 -9", "not cabled to any 8R943 - there is nothing to code.");
        }
    }

    @Test
    void sneakingCoderCodesThroughTheFiringSetAndExplainsOnThePackage() {
        try (Play p = new Play()) {
            p.run(R8R943_CABLED + "hold realnukes:cursed_analog_coder\nsneak on");
            // While sneaking, the coder is refused on the package but taken by the set, after
            // which other set cells report it coded.
            p.expect("use 1 62 -7", "The coder goes on the electronics and firing set, not on the package.");
            p.expect("use 2 61 -9", "Cursed analog coder accepted");
            assertTrue(p.block(1, 62, -7).contains("stage=2"));
            p.expect("use 0 61 -9", "The 8R943 is already coded.");
        }
        // Only the set's front cell lies within range of the package: the other cells still reach it.
        try (Play p = new Play()) {
            // The set spans 10..12 61 -8, so only its cell at 10 is within 8 blocks of the
            // package's east face at 2.
            p.run("hold realnukes:r8r943\nuse 0 60 -8\nhold realnukes:firing_set_8r943\nuse 10 60 -8\nhold realnukes:cursed_analog_coder");
            p.expect("use 11 61 -8", "Cursed analog coder accepted");
            p.expect("sneak on\nuse 12 61 -8", "The 8R943 is already coded.");
            // The link reports the package's origin 0 61 -8, not the clicked set cell.
            p.expect("hold realnukes:detonator\nuse 12 61 -8", "Detonator linked to 8R943 at 0 61 -8 (20 Mt)");
        }
    }

    @Test
    void sn1044aIsThreeCellsAlongTheFacing() {
        try (Play p = new Play()) {
            // The SN-1044A takes three cells north from 0 61 -2, ending at 0 61 -4 with part=2, so
            // stone there blocks it.
            p.run("setblock 0 61 -4 minecraft:stone\nhold realnukes:sn1044a\nuse 0 60 -2");
            assertEquals("minecraft:air", p.block(0, 61, -2));
            p.run("setblock 0 61 -4 minecraft:air\nuse 0 60 -2");
            assertEquals("realnukes:sn1044a[facing=north,part=2]", p.block(0, 61, -4));
            p.expect("use 0 61 -3", "SN-1044A physics package - fixed 9 Mt");
            p.expect("attack 0 61 -4", "SN-1044A picked up.");
            assertTrue(allAir(p, 0, 61, -4, 0, 61, -2));
            // Breaking the middle cell in creative removes all three.
            p.run("use 0 60 -2\ncreative on\nattack 0 61 -3");
            assertTrue(allAir(p, 0, 61, -4, 0, 61, -2));
        }
    }

    @Test
    void sn2080cDialSwitchesAndRidesOnThePickedUpItem() {
        try (Play p = new Play()) {
            // The SN-2080C takes two cells, 0 61 -2 and 0 61 -3, so stone on the second blocks it.
            p.run("setblock 0 61 -3 minecraft:stone\nhold realnukes:sn2080c\nuse 0 60 -2");
            assertEquals("minecraft:air", p.block(0, 61, -2));
            p.run("setblock 0 61 -3 minecraft:air\nuse 0 60 -2\nhold\nsneak on");
            // Each sneaking empty-hand press on either cell flips the dial and shows the new
            // yield: 70 kt, 350 kt, 70 kt. Fresh, it links at 350 kt in the detonator test.
            p.expect("use 0 61 -3", "Yield select: 70 kt  (crater r=80 m, 20 psi=927 m, 5 psi=1883 m, wood ignition=1765 m)");
            p.expect("use 0 61 -2", "Yield select: 350 kt  (crater r=136 m");
            p.run("use 0 61 -2\nsneak off");
            p.expect("use 0 61 -2", "armed at 70 kt");
            p.expect("attack 0 61 -3", "SN-2080C picked up, still set to 70 kt.");
            p.run("use 0 60 -2");
            // The item brings back dial=1, the 70 kt setting, to both cells.
            assertEquals("realnukes:sn2080c[dial=1,facing=north,part=1]", p.block(0, 61, -3));
            assertTrue(p.block(0, 61, -2).contains("dial=1"));
        }
    }

    @Test
    void r1r4vIsCasedAndUncasedAndPickedUpWithItsCase() {
        try (Play p = new Play()) {
            p.run("setblock 0 61 -3 minecraft:stone\nhold realnukes:1r4v\nuse 0 60 -2");
            // The case needs the cell north of the bomb, so stone there refuses it.
            p.expect("hold realnukes:1r4v_case\nuse 0 61 -2", "No room for the container");
            p.run("setblock 0 61 -3 minecraft:air");
            p.expect("use 0 61 -2", "1R4V lowered into its transport container.");
            assertEquals("realnukes:1r4v[cased=1,facing=north,part=1]", p.block(0, 61, -3));
            // Using the case cell lifts the container back into the hand and clears that cell.
            p.expect("use 0 61 -3", "Container lifted off the 1R4V.");
            assertEquals("minecraft:air", p.block(0, 61, -3));
            p.expect("use 0 61 -2\nhold realnukes:1r4v_case\nuse 0 61 -2", "It is already in its container.");
            p.expect("hold\nattack 0 61 -3", "1R4V picked up, container and all.");
            // The case lands in the empty slot 0 and the bomb in slot 1; placed from slot 1, the
            // bomb comes back uncased and is picked up alone.
            has(p.run("inv"), "slot 0: 1 realnukes:1r4v_case", "slot 1: 1 realnukes:1r4v");
            p.run("select 1\nuse 0 60 -2");
            p.expect("attack 0 61 -2", "[overlay] [RealNukes] 1R4V picked up.");
        }
    }

    @Test
    void detonatorLinksFromAnyCellAndFiresEachBomb() {
        // %s is the cell clicked to link, and the script fires right after.
        String link = "hold realnukes:detonator\nsneak on\nuse %s\nsneak off\nuseair";
        try (Play p = new Play()) {
            // Each bomb fires with the yield and origin shown; the 8R943 is first coded through
            // its set.
            has(p.run(F475_CLOSED + link.formatted("1 63 -3")), "Detonator linked to F475 at 0 61 -4 (2.5 Mt)", "FIRING 2.5 Mt at 0 61 -4.");
            has(p.run("hold realnukes:sn1044a\nuse 4 60 -2\n" + link.formatted("4 61 -4")), "linked to SN-1044A at 4 61 -2 (9 Mt)", "FIRING 9 Mt at 4 61 -2.");
            has(p.run("hold realnukes:sn2080c\nuse 6 60 -2\n" + link.formatted("6 61 -3")), "linked to SN-2080C at 6 61 -2 (350 kt)", "FIRING 350 kt");
            has(p.run("hold realnukes:1r4v\nuse 8 60 -2\n" + link.formatted("8 61 -2")), "linked to 1R4V at 8 61 -2 (1 kt)", "FIRING 1 kt");
            has(p.run(R8R943_CABLED + "hold realnukes:cursed_analog_coder\nuse 0 61 -9\n" + link.formatted("2 61 -9")),
                    "Detonator linked to 8R943 at 0 61 -8 (20 Mt)", "FIRING 20 Mt at 0 61 -8.");
            // Every bomb fired here leaves its cells empty.
            assertTrue(allAir(p, 0, 61, -4, 8, 63, -2) && allAir(p, 0, 61, -8, 2, 63, -6));
        }
    }

    @Test
    void detonatorRefusesThePackageALooseSetAnUncodedOrUncabled8R943AndAnOpenF475() {
        try (Play p = new Play()) {
            p.run(R8R943_CABLED + "hold realnukes:detonator\nsneak on");
            // Linking on the package is refused; linking on the uncoded set succeeds, but firing
            // is refused.
            p.expect("use 1 62 -7", "Link the Radio Detonator at the electronics and firing set, not on the package.");
            p.expect("use 1 61 -9\nsneak off\nuseair", "8R943 is not coded: use the cursed analog coder on its firing set.");
            // Breaking the set from the empty slot 1 leaves the detonator in slot 0 linked to a
            // package with no set.
            p.run("select 1\nattack 1 61 -9\nselect 0");
            p.expect("useair", "8R943 has no firing set");
            // A loose set at 20..22 61 -9 refuses the link.
            p.expect("select 1\nuse 20 60 -9\nselect 0\nsneak on\nuse 20 61 -9", "This firing set is not cabled to any 8R943.");
            // An open F475 accepts the link but refuses to fire.
            p.expect("sneak off\n" + F475_OPEN + "hold realnukes:detonator\nsneak on\nuse 0 61 -4\nsneak off\nuseair",
                    "RV is open - assemble and close it before firing.");
        }
    }
}
