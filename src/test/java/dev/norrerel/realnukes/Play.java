package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.norrerel.realnukes.example.Example;
import net.minecraft.core.BlockPos;

/** Test helper: a fresh server with the booted mod, driven by console commands as a player would. */
class Play implements AutoCloseable {
    final Example ex;
    final Path world;

    Play() { this(newWorld()); }

    Play(Path world) {
        this.world = world;
        ex = new Example(world);
        ex.server.echo = false;
    }

    static Path newWorld() {
        try {
            return Files.createTempDirectory("realnukes-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the commands (one a line) and answers what they printed. */
    List<String> run(String commands) {
        int from = ex.server.records.size();
        for (String line : commands.split("\n")) ex.run(line);
        return List.copyOf(ex.server.records.subList(from, ex.server.records.size()));
    }

    /** Runs the commands and checks that some printed line contains the text. */
    void expect(String commands, String text) {
        List<String> out = run(commands);
        assertTrue(out.stream().anyMatch(l -> l.contains(text)), "expected \"" + text + "\" in " + out);
    }

    String block(int x, int y, int z) { return ex.level.m_8055_(new BlockPos(x, y, z)).toString(); }

    @Override public void close() { ex.run("stop"); }
}
