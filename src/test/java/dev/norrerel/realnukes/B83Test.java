/*
 * Plays a B83 through fresh Play sessions, feeding newline-separated console lines and checking
 * the replies and block states. The bomb takes two cells: the clicked main cell and a nose cell
 * ahead of it in the facing. Five components go in one at a time. Either cell toggles a bracket
 * that seals the casing. Sneaking with an empty hand reports the loadout or shows the boost or
 * yield. Stage, dial and bracket ride on the item when the bomb is broken, and the detonator links
 * to the bomb and fires it.
 */
package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.ItemStack;

class B83Test {
    /** A B83 placed on the grass at 0 60 0 facing north: main cell 0 61 0, nose 0 61 -1. */
    private static Play placed() {
        // The player faces north from the start, so the nose goes to 0 61 -1.
        Play p = new Play();
        p.run("hold realnukes:b83\nuse 0 60 0");
        return p;
    }

    /**
     * The five components in the only order the casing accepts, each held and used on the main
     * cell; after the fifth, both cells read stage=5.
     */
    private static final String FIT_ALL = "hold realnukes:plutonium_primary\nuse 0 61 0\nhold realnukes:electronics_firing_set\nuse 0 61 0\n"
            + "hold realnukes:tritium_reservoir\nuse 0 61 0\nhold realnukes:interstage\nuse 0 61 0\n"
            + "hold realnukes:thermonuclear_secondary\nuse 0 61 0";

    /**
     * Size of the selected stack, which drops to 0 when a fitted component is used up.
     */
    private static int count(Play p) { return p.ex.player.inventory.getSelected().getCount(); }

    @Test
    void placesAndTakesTheFiveComponentsInOrderOnBothCells() {
        try (Play p = placed()) {
            assertEquals("realnukes:b83[bracket=1,dial=0,facing=north,part=0,stage=0]", p.block(0, 61, 0));
            assertEquals("realnukes:b83[bracket=1,dial=0,facing=north,part=1,stage=0]", p.block(0, 61, -1));
            p.expect(FIT_ALL, "Canned Secondary Assembly mated");
            assertEquals(0, count(p));
            assertTrue(p.block(0, 61, 0).contains("stage=5") && p.block(0, 61, -1).contains("stage=5"));
        }
    }

    @Test
    void placementNeedsTheCellAheadFree() {
        try (Play p = new Play()) {
            // With stone on the nose cell nothing is placed and the B83 stays in the hand.
            p.run("setblock 0 61 -1 minecraft:stone\nhold realnukes:b83\nuse 0 60 0");
            assertEquals("minecraft:air", p.block(0, 61, 0));
            assertEquals(1, count(p));
        }
    }

    @Test
    void outOfOrderAndSealedAreRefusedAndNothingIsUsedUp() {
        try (Play p = placed()) {
            // A component ahead of its turn is refused, and the held stack keeps its one item.
            p.expect("hold realnukes:electronics_firing_set\nuse 0 61 0", "Seat the primary first.");
            assertEquals(1, count(p));
            p.run("hold realnukes:plutonium_primary\nuse 0 61 0");
            p.expect("hold realnukes:plutonium_primary\nuse 0 61 0", "Primary already installed.");
            assertEquals(1, count(p));
            // An empty hand on either cell toggles the bracket. Struck, it reads bracket=0, and
            // the sealed casing takes nothing more while keeping stage=1.
            p.expect("hold\nuse 0 61 -1", "Assembly bracket struck - weapon sealed. WARNING: package is INERT.");
            assertTrue(p.block(0, 61, -1).contains("bracket=0"));
            p.expect("hold realnukes:electronics_firing_set\nuse 0 61 0", "Weapon is sealed.");
            assertEquals(1, count(p));
            assertTrue(p.block(0, 61, 0).contains("stage=1"));
            p.expect("hold\nuse 0 61 0", "Assembly bracket re-attached.");
        }
    }

    @Test
    void sneakingEmptyHandShowsLoadoutThenBoostThenCsaDial() {
        try (Play p = placed()) {
            // On an empty casing the sneaking press only reports it.
            p.expect("sneak on\nhold\nuse 0 61 0", "[overlay] [RealNukes] empty casing");
            p.run("sneak off\nhold realnukes:plutonium_primary\nuse 0 61 0\nhold realnukes:electronics_firing_set\nuse 0 61 0"
                    + "\nhold realnukes:tritium_reservoir\nuse 0 61 0");
            // With three components in, the presses show the boost instead: LOW 10 kt, then FULL
            // 20 kt from the nose cell.
            p.expect("sneak on\nhold\nuse 0 61 0", "Boost: LOW - 10 kt");
            p.expect("use 0 61 -1", "Boost: FULL - 20 kt");
            p.run("sneak off\nhold realnukes:interstage\nuse 0 61 0\nhold realnukes:thermonuclear_secondary\nuse 0 61 0");
            // With all five in, the press shows the CSA dial, starting at 250 kt with its radii;
            // three more presses land on 100 kt.
            p.expect("sneak on\nhold\nuse 0 61 0", "CSA dial: 250 kt  (crater r=122 m, 20 psi=1417 m, 5 psi=2879 m, wood ignition=3238 m)");
            p.run("use 0 61 0\nuse 0 61 0");
            p.expect("use 0 61 0", "CSA dial: 100 kt");
        }
    }

    @Test
    void pickUpKeepsStageDialAndBracketAndPlacingRestoresThem() {
        try (Play p = placed()) {
            // The sneaking and plain empty-hand presses leave dial=1 and bracket=0, and breaking
            // the nose cell takes both cells into slot 0 with those values in its tag.
            p.run(FIT_ALL + "\nsneak on\nhold\nuse 0 61 0\nsneak off\nuse 0 61 0\nattack 0 61 -1");
            assertEquals("minecraft:air", p.block(0, 61, 0));
            assertEquals("minecraft:air", p.block(0, 61, -1));
            ItemStack item = p.ex.player.inventory.items[0];
            assertEquals("{rn_bracket=0, rn_dial=1, rn_stage=5}", String.valueOf(item.m_41783_()));
            // Facing east, the nose lies one block east at 11 61 0, and stage, dial and bracket
            // come back from the item.
            p.run("tp 10.5 61 0.5 east\nuse 10 60 0");
            assertEquals("realnukes:b83[bracket=0,dial=1,facing=east,part=0,stage=5]", p.block(10, 61, 0));
            assertEquals("realnukes:b83[bracket=0,dial=1,facing=east,part=1,stage=5]", p.block(11, 61, 0));
            // Removing the nose cell alone clears the main cell too.
            p.run("setblock 11 61 0 minecraft:air");
            assertEquals("minecraft:air", p.block(10, 61, 0));
        }
    }

    @Test
    void toolBoxTakesTheTopComponentOutUnlessSealedEmptyOrFull() {
        try (Play p = placed()) {
            p.run("hold realnukes:plutonium_primary\nuse 0 61 0\nhold realnukes:electronics_firing_set\nuse 0 61 0");
            // Sneaking with the tool box takes out the last component fitted; it lands in slot 1
            // because slot 0 holds the tool box.
            p.expect("hold realnukes:tool_box\nsneak on\nuse 0 61 -1", "Electronics & Firing Set removed. Still inside: 1 component(s).");
            assertTrue(p.block(0, 61, 0).contains("stage=1"));
            assertEquals("1 realnukes:electronics_firing_set", p.ex.player.inventory.items[1].toString());
            // Slots 1 to 35 are filled so the removed part would have nowhere to go, and stage=1
            // is kept.
            for (int i = 1; i < 36; i++) p.ex.player.inventory.items[i] = new ItemStack(RealNukes.CONTAINER.get(), 64);
            p.expect("use 0 61 0", "No room in your inventory - nothing was removed.");
            assertTrue(p.block(0, 61, 0).contains("stage=1"));
            for (int i = 1; i < 36; i++) p.ex.player.inventory.items[i] = ItemStack.f_41583_;
            p.expect("use 0 61 0", "Plutonium Primary removed. The casing is empty.");
            p.expect("use 0 61 0", "The B83 is an empty casing");
            // A plain empty-hand press strikes the bracket, after which the tool box is refused.
            p.run("sneak off\nhold\nuse 0 61 0\nhold realnukes:tool_box\nsneak on");
            p.expect("use 0 61 0", "The B83 is sealed.");
        }
    }

    @Test
    void rightClickRunsTheBlockFirstUnlessSneakingWithSomethingHeld() {
        try (Play p = placed()) {
            // Not sneaking: the B83 takes the click and shows its loadout; the detonator does not link.
            p.expect("hold realnukes:detonator\nuse 0 61 0", "[overlay] [RealNukes] empty casing");
            // The block took the click, so the detonator got no rn_set tag.
            assertFalse(p.ex.player.inventory.getSelected().m_41784_().m_128441_("rn_set"));
            // Sneaking with an empty hand still reaches the block.
            p.expect("sneak on\nhold\nuse 0 61 0", "[overlay] [RealNukes] empty casing");
            // Sneaking with an item: the block is skipped and the item's useOn runs.
            p.expect("hold realnukes:detonator\nuse 0 61 -1", "Detonator linked to B83 at 0 61 0 (INERT)");
            // A block that is no bomb passes useOn, so the item's use runs as in the air.
            p.expect("use 5 60 5", "Bomb is still on the assembly bracket");
            // In creative a component is put back after fitting.
            p.run("sneak off\ncreative on\nhold realnukes:plutonium_primary\nuse 0 61 0");
            assertTrue(p.block(0, 61, 0).contains("stage=1"));
            // In creative the stage advances yet the held count stays 1.
            assertEquals(1, count(p));
        }
    }

    @Test
    void detonatorRefusesKeepingTheLinkAndFiresClearingIt() {
        try (Play p = placed()) {
            p.expect("hold realnukes:detonator\nuseair", "Detonator not linked.");
            // The link is made by a sneaking click on the nose cell.
            p.run("sneak on\nuse 0 61 -1\nsneak off");
            p.expect("useair", "Bomb is still on the assembly bracket - it cannot fire.");
            // Slot 1 serves as the empty hand, so the detonator in slot 0 keeps its link between
            // steps.
            p.run("select 1\nhold\nuse 0 61 0\nselect 0");
            p.expect("useair", "Bomb is an empty casing - assemble it first.");
            // Unseal, fit primary and firing set (stage 2, the 1 kt loadout), seal again, then
            // move 1000 blocks east, out of the loaded area.
            p.run("select 1\nuse 0 61 0\nhold realnukes:plutonium_primary\nuse 0 61 0\nhold realnukes:electronics_firing_set\nuse 0 61 0"
                    + "\nhold\nuse 0 61 0\nselect 0\ntp 1000.5 61 0.5");
            p.expect("useair", "No signal: bomb chunk not loaded (out of radio range).");
            p.run("tp 0.5 61 0.5");
            List<String> out = p.run("useair");
            assertTrue(out.contains("[chat] [RealNukes] FIRING 1 kt at 0 61 0."), out.toString());
            assertEquals("minecraft:air", p.block(0, 61, 0));
            // Firing removes the bomb and leaves rn_set at 0 on the detonator.
            assertEquals(0, p.ex.player.inventory.getSelected().m_41783_().m_128451_("rn_set"));
        }
    }

    @Test
    void aLinkToABombThatIsGoneIsDropped() {
        try (Play p = placed()) {
            // The bomb is removed after linking; the first use reports and drops the dead link,
            // and the second finds none.
            p.run("hold realnukes:detonator\nsneak on\nuse 0 61 0\nsneak off\nsetblock 0 61 0 minecraft:air");
            p.expect("useair", "Link dead: no bomb at 0 61 0.");
            p.expect("useair", "Detonator not linked.");
        }
    }
}
