/*
 * Drives a real server through Play to show that an unfinished blast survives a restart and that
 * chunks it never reached are still damaged later. The state file starts with a "V 2" line; each
 * blast has a "D2" record line followed by a "B " line carrying its done-chunk bitset, encoded by
 * DetonationManager.encodeBits. Tests fire a bomb, stop the server so the file is written, then
 * read it or start a new server on the same world. Other tests write legacy or damaged files by
 * hand and check how they are migrated, remapped, dropped or carried over.
 */
package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.LongStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import static dev.norrerel.realnukes.Detonation.key;

/** Jobs 15 and 16: a blast resumes after a restart, and chunks loaded late are rebuilt. */
class ResumeTest {
    /** A sealed 1 kt B83 at 0 61 0 fired by its detonator. */
    static final String FIRE = """
            give realnukes:b83
            give realnukes:plutonium_primary
            give realnukes:electronics_firing_set
            give realnukes:detonator
            hold realnukes:b83
            use 0 60 0
            hold realnukes:plutonium_primary
            use 0 61 0
            hold realnukes:electronics_firing_set
            use 0 61 0
            hold
            use 0 61 0
            hold realnukes:detonator
            sneak on
            use 0 61 -1
            sneak off
            useair""";
    /**
     * Untouched ground is grass, so grass at a spot means the blast has not reached it.
     */
    static final String GRASS = "minecraft:grass_block";

    /** The saved footprint of the record on line i of the state file, in its own radius (field 7). */
    static Detonation.ChunkBits bits(List<String> lines, int i) {
        // Field 7 of the record is the radius its bitset was saved with; the centre is left at 0,
        // 0 because only membership is asked.
        Detonation.ChunkBits b = new Detonation.ChunkBits(0, 0, Integer.parseInt(lines.get(i).split(" ")[7]));
        // The bits are on the next line, after its two-character "B " prefix.
        b.setWords(DetonationManager.decodeBits(lines.get(i + 1).substring(2)));
        return b;
    }

    @Test
    void blastResumesAfterARestartWithTheChunksItHadDone() throws IOException {
        Path world = Play.newWorld(), file = world.resolve("realnukes_state.txt");
        try (Play p = new Play(world)) {
            // Obsidian on a chunk already done would not survive its rebuild.
            p.run(FIRE + "\ntick 150\nsetblock 40 61 0 minecraft:obsidian");
        }
        // Closing the first server writes the file.
        List<String> saved = Files.readAllLines(file);
        assertEquals("V 2", saved.get(0));
        assertTrue(saved.get(1).startsWith("D2 minecraft:overworld 0 61 0 0 2 "), saved.get(1));
        // Chunk (2, 0), which holds block x 40, must already be marked done.
        assertTrue(bits(saved, 1).contains(key(2, 0)));
        try (Play p = new Play(world)) {
            // Damage done before the stop is still in the world after reload.
            assertNotEquals(GRASS, p.block(0, 60, 0));
            p.run("tick 1");
            // Deleting the file once the blast has resumed shows it is written afresh on close
            // rather than left over.
            Files.delete(file);
            p.run("tick 30");
            // The obsidian stands, so the done chunk (2, 0) was not rebuilt on resume.
            assertEquals("minecraft:obsidian", p.block(40, 61, 0));
        }
        assertTrue(Files.readString(file).contains("D2 minecraft:overworld 0 61 0 0 2 "));
    }

    @Test
    void legacyFileIsMigratedWithItsChunksDoneAndKeptAsBackup() throws IOException {
        Path world = Play.newWorld();
        // The version 1 format: a "D" record with no radius, then "C" lines of chunk keys.
        String legacy = "D minecraft:overworld 0 61 0 0\nC " + key(2, 0) + "\n";
        Files.writeString(world.resolve("realnukes_state.txt"), legacy);
        try (Play p = new Play(world)) {
            p.run("tick 100");
            assertEquals(legacy, Files.readString(world.resolve("realnukes_state_v1.bak")));
            List<String> now = Files.readAllLines(world.resolve("realnukes_state.txt"));
            assertEquals("V 2", now.get(0));
            assertTrue(now.get(1).startsWith("D2 minecraft:overworld 0 61 0 0 2 "), now.get(1));
            // Chunk (2, 0) came in as done, so its grass at x 40 is kept, while chunk (0, 2) at z
            // 40 was not listed and is hit.
            assertEquals(GRASS, p.block(40, 60, 0));
            assertNotEquals(GRASS, p.block(0, 60, 40));
        }
    }

    @Test
    void lateChunksAndMissingDamageAreRebuiltAfterTheRingPass() {
        try (Play p = new Play()) {
            p.run(FIRE + "\ntick 150\ntp 200 61 0");
            // By now the ring pass is over, with no blast left active.
            assertFalse(DetonationManager.anyActive(p.ex.level));
            // Block x 200 lies in chunk 12, which the ring pass left untouched.
            assertEquals(GRASS, p.block(200, 60, 0));
            p.run("tick 60");
            // Loading that chunk later gets it rebuilt within 60 ticks.
            assertNotEquals(GRASS, p.block(200, 60, 0));
            List<String> out = p.run("tp 0 61 0\nsetblock 8 54 8 " + GRASS + "\nsummon 8 55 8\ntick 20");
            // Grass back on the bowl floor is found and burnt where it lies; the mob come since is not
            // hurt by the blast again.
            assertTrue(out.stream().noneMatch(l -> l.startsWith("[hurt]")), out.toString());
            String top = p.run("top 8 8").get(0);
            // The grass set at y 54 is still the top block but burnt to something else.
            assertTrue(top.startsWith("top 8 8: 54 ") && !top.contains(GRASS), top);
        }
    }

    @Test
    void stateFileRecordsAreCheckedRemappedOrCarried() throws IOException {
        Detonation.ChunkBits r3 = new Detonation.ChunkBits(0, 0, 3);
        r3.add(key(2, 0));
        r3.add(key(-3, 3));
        // The nether record has every field, so it can be compared verbatim when carried over.
        String b = "B " + DetonationManager.encodeBits(r3.words()), nether = "D2 minecraft:the_nether 0 64 0 0 2 3 0 0 -2147483648 1 -2147483648 63";
        Path world = Play.newWorld(), file = world.resolve("realnukes_state.txt");
        Files.write(file, List.of("V 2",
                "D2 minecraft:overworld 0 61 0 99 2 3", b, // no such yield
                "D2 minecraft:overworld 0 61 0 0 2 3 x", b, // a field that is no number
                "D2 minecraft:overworld 0 61 0 0 2 3 0 0 -2147483648 1 -2147483648 60", b, // saved with radius 3
                nether, b)); // a level this server never has
        try (Play p = new Play(world)) {
            p.run("tick 1");
        }
        List<String> saved = Files.readAllLines(file);
        // Only five lines remain: the version line and two records with their bits, so the bad
        // yield and the non-numeric field are dropped.
        assertEquals(5, saved.size(), saved.toString());
        // A level this server lacks is written back unchanged.
        assertEquals(nether, saved.get(1));
        // The record saved with radius 3 is rewritten with radius 89.
        assertTrue(saved.get(3).startsWith("D2 minecraft:overworld 0 61 0 0 2 89 "), saved.get(3));
        Detonation.ChunkBits now = bits(saved, 3);
        assertTrue(now.contains(key(2, 0)) && now.contains(key(-3, 3)));
        // Both chunks survive the remap, and only those two bits are set.
        assertEquals(2, LongStream.of(now.words()).map(Long::bitCount).sum());
    }

    @Test
    void bitsCodecAndLegacyChunkTokens() throws IOException {
        long[] w = {0, -1, Long.MIN_VALUE, 42};
        String enc = DetonationManager.encodeBits(w);
        assertArrayEquals(w, DetonationManager.decodeBits(enc));
        // A trailing carriage return, as from a CRLF file, still decodes.
        assertArrayEquals(w, DetonationManager.decodeBits(enc + "\r"));
        assertArrayEquals(new long[0], DetonationManager.decodeBits(DetonationManager.encodeBits(new long[0])));
        // A gzip stream whose leading int claims Integer.MAX_VALUE words.
        ByteArrayOutputStream huge = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(huge))) {
            out.writeInt(Integer.MAX_VALUE);
        }
        for (String bad : List.of("not base64!", Base64.getEncoder().encodeToString("plain".getBytes()),
                enc.substring(0, 20), Base64.getEncoder().encodeToString(huge.toByteArray()))) {
            // Each bad input, whether not base64, base64 but not gzip, truncated, or huge, decodes
            // to an empty array rather than failing.
            assertEquals(0, DetonationManager.decodeBits(bad).length, bad);
        }
        Detonation.ChunkBits c = new Detonation.ChunkBits(0, 0, 2);
        // The three keys are marked, one with a trailing x among them, while "-", "abc", "a1" and
        // the doubled spaces mark nothing.
        DetonationManager.migrateLegacyLine("C " + key(1, 1) + "x  - abc a1 " + key(-1, -1) + " " + key(-1, 2) + " ", c);
        assertTrue(c.contains(key(1, 1)) && c.contains(key(-1, -1)) && c.contains(key(-1, 2)));
        assertEquals(3, LongStream.of(c.words()).map(Long::bitCount).sum());
    }
}
