package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;

class TP180Test {
    static final String[] PARTS = {"pit", "refl", "charge", "mpi", "tritium", "filler", "interstage", "secondary", "filler2"};

    /** A TP-180 at 0 61 0 (front half at 0 61 -1) with its first n parts seated; empty inventory. */
    static String placed(int n) { return "give realnukes:tp180\nhold realnukes:tp180\nuse 0 60 0\n" + seat(0, n); }

    /** Seats parts from..to-1 by right-click in creative, then empties the hand. */
    static String seat(int from, int to) {
        StringBuilder s = new StringBuilder("creative on\n");
        for (int i = from; i < to; i++) s.append("hold realnukes:tp180_").append(PARTS[i]).append("\nuse 0 61 0\n");
        return s.append("creative off\nhold\n").toString();
    }

    static String tp(int dial, int stage) { return "realnukes:tp180[dial=" + dial + ",facing=north,part=0,stage=" + stage + "]"; }

    /** Screen clicks: the component slot i, hotbar slot i, the dial strip. */
    static String row(int i) { return "gui click " + (30 + 18 * i) + " 115\n"; }
    static String bar(int i) { return "gui click " + (30 + 18 * i) + " 233\n"; }
    static final String DIAL = "gui click 20 140\n";

    /** The yields printed by sneak + empty-hand right-clicks on the block. */
    static List<String> steps(Play p, int n) {
        List<String> yields = new ArrayList<>();
        for (String l : p.run("sneak on\nhold\n" + "use 0 61 0\n".repeat(n) + "sneak off")) {
            if (l.contains("Yield select: ")) yields.add(l.replaceAll(".*Yield select: (.*?)  .*", "$1"));
        }
        return yields;
    }

    @Test
    void blockSeatsTheNinePartsInOrderStepsItsDialKeepsBothOnPickUpAndFires() {
        try (Play p = new Play()) {
            p.run("give realnukes:tp180\nhold realnukes:tp180\nuse 0 60 0\nselect 1\nhold realnukes:detonator\nselect 0");
            assertEquals(tp(6, 0).replace("part=0", "part=1"), p.block(0, 61, -1));
            p.expect("hold realnukes:tp180_refl\nuse 0 61 0", "Beryllium Neutron Reflector does not go in yet - next is Plutonium Pit");
            assertEquals(tp(6, 0), p.block(0, 61, 0));
            assertEquals(1, p.ex.player.inventory.items[0].getCount());
            p.expect("select 1\nsneak on\nuse 0 61 -1\nsneak off", "Detonator linked to TP-180 at 0 61 0 (INERT)");
            p.expect("useair\nselect 0", "TP-180 at 0 61 0 is an empty casing");

            for (int i = 0; i < 9; i++) {
                p.expect("hold realnukes:tp180_" + PARTS[i] + "\nuse 0 61 0", TP180Block.PART_NAME[i] + " seated (" + (i + 1) + " of 9)");
                assertTrue(p.ex.player.inventory.items[0].m_41619_());
                if (i == 3) assertEquals(List.of("1 kt", "1 kt"), steps(p, 2));
                if (i == 5) assertEquals(List.of("10 kt", "1 kt"), steps(p, 2));
            }
            assertEquals(List.of("10 kt", "20 kt", "70 kt", "100 kt", "250 kt", "350 kt", "1 kt", "10 kt"), steps(p, 8));
            assertEquals(tp(1, 9), p.block(0, 61, 0));

            p.expect("attack 0 61 -1", "TP-180 picked up, still set to 10 kt.");
            assertEquals("minecraft:air", p.block(0, 61, 0));
            assertEquals("minecraft:air", p.block(0, 61, -1));
            p.expect("inv", "slot 0: 1 realnukes:tp180 {rn_dial=1, rn_stage=9}");
            p.run("use 0 60 0");
            assertEquals(tp(1, 9), p.block(0, 61, 0));
            p.expect("select 1\nuseair", "FIRING 10 kt at 0 61 0.");
            assertEquals("minecraft:air", p.block(0, 61, -1));
        }
    }

    @Test
    void screenShowsTheRowMovesPartsStepsTheDialAndClosesWhenWalkingAway() {
        try (Play p = new Play()) {
            p.run(placed(5) + "select 5\nhold realnukes:tp180_filler\nselect 8\nuse 0 61 0");
            List<String> drawn = p.run("gui render");
            assertEquals(6, drawn.stream().filter(l -> l.contains("tp180_parts.png")).count());
            assertTrue(drawn.contains("blit realnukes:textures/gui/tp180_parts.png 148 134 240 240 7 12"), drawn.toString());
            assertTrue(drawn.contains("text \"Yield  10 kt\" 148 6"), drawn.toString());

            p.run(row(4));
            assertEquals(tp(0, 4), p.block(0, 61, 0));
            assertEquals("1 realnukes:tp180_tritium", p.ex.player.containerMenu.getCarried().toString());
            p.run(row(4) + bar(5) + row(5));
            assertEquals(tp(0, 6), p.block(0, 61, 0));
            drawn = p.run("gui render");
            assertEquals(7, drawn.stream().filter(l -> l.contains("tp180_parts.png")).count());
            assertTrue(drawn.contains("text \"Yield  1 kt\" 148 6"), drawn.toString());

            p.expect(DIAL, "Yield select: 10 kt");
            assertEquals(tp(1, 6), p.block(0, 61, 0));
            drawn = p.run("gui render");
            assertTrue(drawn.contains("blit realnukes:textures/gui/tp180_parts.png 148 134 240 240 7 12"), drawn.toString());
            assertTrue(drawn.contains("text \"Yield  10 kt\" 148 6"), drawn.toString());

            p.expect("tp 0.5 61 8\ntick\ngui render", "Yield  10 kt");
            p.expect("tp 0.5 61 10.5\ntick\ngui render", "gui: no screen open");
        }
    }

    @Test
    void onlyTheNextPartGoesInOneAtATimeAndOnlyTheLastComesOut() {
        try (Play p = new Play()) {
            p.run(placed(3) + "hold realnukes:tp180_pit\nselect 4\nhold realnukes:tp180_tritium\nselect 3\nhold realnukes:tp180_mpi 3\nselect 8\nuse 0 61 0");
            // The wrong part for the next slot, then the tritium for its own slot past the next: both refused.
            p.run(bar(0) + row(3) + bar(0) + bar(4) + row(4) + bar(4) + bar(3));
            assertEquals(tp(6, 3), p.block(0, 61, 0));
            assertEquals("3 realnukes:tp180_mpi", p.ex.player.containerMenu.getCarried().toString());
            // One part per slot; the rest of the stack stays carried.
            p.run(row(3));
            assertEquals(tp(0, 4), p.block(0, 61, 0));
            assertEquals("2 realnukes:tp180_mpi", p.ex.player.containerMenu.getCarried().toString());
            // A filled cursor on a filled slot does nothing; a part that is not the last stays put.
            p.run(row(0) + bar(3) + row(0) + row(2));
            assertEquals(tp(0, 4), p.block(0, 61, 0));
            assertTrue(p.ex.player.containerMenu.getCarried().m_41619_());
            p.run(row(3));
            assertEquals(tp(0, 3), p.block(0, 61, 0));
            // Closing hands the carried part back.
            p.expect("gui close\ninv", "slot 3: 3 realnukes:tp180_mpi");

            // A second screen on the block goes stale when this one pulls a part: it takes no copy of it.
            TP180Menu other = new TP180Menu(99, p.ex.player.inventory, p.ex.level, new BlockPos(0, 61, 0));
            p.run("hold\nuse 0 61 0\n" + row(2));
            other.clicked(2, p.ex.player);
            assertTrue(other.getCarried().m_41619_());
            assertEquals(tp(0, 2), p.block(0, 61, 0));
        }
    }

    @Test
    void theDialIsReadWithinTheCeilingCappedWhenTheStageDropsAndWrapsWithinIt() {
        try (Play p = new Play()) {
            // Seated by hand the dial stays at 6 above the stage-5 ceiling: read as step 1, stepping on to 1.
            p.expect(placed(5) + "give realnukes:detonator\nsneak on\nuse 0 61 0", "Detonator linked to TP-180 at 0 61 0 (10 kt)");
            p.expect("hold\nuse 0 61 0\nsneak off", "Yield select: 10 kt");
            assertEquals(tp(1, 5), p.block(0, 61, 0));
            p.run(seat(5, 9) + "select 8\nuse 0 61 -1");
            p.expect(DIAL.repeat(3), "Yield select: 100 kt");
            assertEquals(tp(4, 9), p.block(0, 61, 0));
            // Down to 8 the ceiling is step 1; raising it again leaves the dial alone.
            p.run(row(8));
            assertEquals(tp(1, 8), p.block(0, 61, 0));
            p.run(row(8));
            assertEquals(tp(1, 9), p.block(0, 61, 0));
            // Cap 1 alternates 0 and 1.
            p.run(row(8) + bar(8));
            p.expect(DIAL, "Yield select: 1 kt");
            p.expect(DIAL, "Yield select: 10 kt");
            p.run(row(7) + bar(7) + row(6) + bar(6) + row(5) + bar(5) + row(4) + bar(4));
            assertEquals(tp(0, 4), p.block(0, 61, 0));
            // Cap 0 stays at 0; under four parts the dial is inert.
            p.expect(DIAL, "Yield select: 1 kt");
            p.run(row(3) + bar(3));
            p.expect(DIAL, "Nothing to select - the pit is not in yet.");
            List<String> drawn = p.run("gui render");
            assertEquals(3, drawn.stream().filter(l -> l.contains("tp180_parts.png")).count());
            assertTrue(drawn.contains("text \"3 / 9 - inert\" 148 6"), drawn.toString());
        }
    }
}
