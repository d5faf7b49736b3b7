package dev.norrerel.realnukes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * Owns every in-flight detonation, the fuses, and the on-disk state that lets a blast resume
 * after a server restart.
 *
 * Detonations tick in small slices (a shared block budget of 14000 per server tick with a 14 ms
 * wall-clock cap). The processed-chunk footprint of each blast is kept in a bitset and written to
 * <tt>&lt;world&gt;/realnukes_state.txt</tt> every 100 ticks while dirty and at shutdown; a
 * restarted server rebuilds the detonations in phase 2 from it.
 *
 * State is kept per server.
 */
public final class DetonationManager {

    private DetonationManager() {
    }

    // ------------------------------------------------------------------ Fuses

    private static final class Fuse {
        final ServerLevel level;
        final BlockPos pos;
        final int yieldIdx;
        int ticks;

        Fuse(ServerLevel level, BlockPos pos, int yieldIdx, int ticks) {
            this.level = level;
            this.pos = pos;
            this.yieldIdx = yieldIdx;
            this.ticks = ticks;
        }
    }

    // ------------------------------------------------------------------ On-disk state (format 2)

    /** Current state-file format; load migrates legacy C lines into the bitset. */
    private static final int FORMAT = 2;
    /**
     * Largest legacy (format &lt;2) state file still migrated via list replay; bigger ones are
     * marked fully-processed instead.
     */
    private static final long LEGACY_MIGRATE_LIMIT = 128L * 1024 * 1024;

    /** A blast rebuilt from the state file, waiting for its level to be seen. */
    private static final class Pending {
        final String dim;
        final int x, y, z, yieldIdx, R, hob;
        final int rugged;
        final int floodY, floodDone, seaY, groundY;
        final long[] bits;

        Pending(String dim, int x, int y, int z, int yieldIdx, int R, int hob, int rugged,
                int floodY, int floodDone, int seaY, int groundY, long[] bits) {
            this.dim = dim;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yieldIdx = yieldIdx;
            this.R = R;
            this.hob = hob;
            this.rugged = rugged;
            this.floodY = floodY;
            this.floodDone = floodDone;
            this.seaY = seaY;
            this.groundY = groundY;
            this.bits = bits;
        }
    }

    /**
     * Everything one server owns: its detonations, fuses, the recovered footprints not yet bound
     * to a level, and the ticking state.
     */
    private static final class ServerState {
        final List<Detonation> detonations = new CopyOnWriteArrayList<>();
        final List<Fuse> fuses = new CopyOnWriteArrayList<>();
        final List<Pending> pending = new ArrayList<>();
        long tick = 0;
        boolean loaded = false, dirty = false;
    }

    /** Weak keys: a stopped integrated server must not pin its dead ServerState. */
    private static final Map<MinecraftServer, ServerState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The live server: set by {@link LevelHook} when a level is seen, cleared at ServerStoppingEvent. */
    private static volatile MinecraftServer SERVER = null;

    /** The server's state, created on first use. */
    private static ServerState state(MinecraftServer server) {
        // Get-then-put must be atomic. A synchronizedMap uses itself as its lock, so holding it
        // here covers both calls.
        synchronized (STATES) {
            ServerState existing = STATES.get(server);
            if (existing == null) {
                existing = new ServerState();
                STATES.put(server, existing);
            }
            return existing;
        }
    }

    // ------------------------------------------------------------------ Arming

    /** Starts a 200-tick fuse at the bomb block. */
    public static void arm(ServerLevel level, BlockPos pos, int yieldIdx) {
        Blocks.init();
        MinecraftServer server = MC.server(level);
        ServerState st = state(server);
        // The state file is read before the first fuse or blast is added, so saved blasts are not
        // lost behind new ones.
        if (!st.loaded) loadState(server, st);
        // 200 ticks is 10 seconds at the normal 20 ticks per second.
        st.fuses.add(new Fuse(level, pos, yieldIdx, Config.FUSE_TICKS));
        Fx.beep(level, pos, 0.7f);
    }

    /** Removes the bomb block and detonates it at once. */
    public static void detonateNow(ServerLevel level, BlockPos pos, int yieldIdx) {
        Blocks.init();
        MinecraftServer server = MC.server(level);
        ServerState st = state(server);
        if (!st.loaded) loadState(server, st);
        MC.setBlock(level, pos, Blocks.AIR, 3);
        Fx.beep(level, pos, 2.0f);
        Detonation det = new Detonation(level, MC.bx(pos), MC.by(pos), MC.bz(pos), yieldIdx);
        st.detonations.add(det);
        st.dirty = true;
    }

    /** True while any detonation of the level's server has not yet reached phase 2. */
    public static boolean anyActive(ServerLevel level) {
        // Uses get, not state(): a query must not create a ServerState.
        ServerState st = STATES.get(MC.server(level));
        if (st == null) {
            return false;
        }
        for (Detonation d : st.detonations) {
            if (d.phase < 2) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ Server tick

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // No level seen yet: nothing to tick.
        MinecraftServer server = SERVER;
        if (server == null) {
            return;
        }
        tickState(server, state(server));
    }

    private static void tickState(MinecraftServer server, ServerState st) {
        // The counter is bumped first, so the first tick is 1 and the 20- and 100-tick checks
        // never fire on tick 0.
        st.tick++;
        if (!st.loaded) {
            loadState(server, st);
        }
        // Bind recovered footprints once their levels are known.
        if (!st.pending.isEmpty()) {
            bindPending(server, st);
        }

        // Fuses.
        for (Fuse f : st.fuses) {
            f.ticks--;
            // Above 60 ticks the fuse beeps every 20 ticks, and from 60 down it beeps every 10.
            // The pitch rises as the fuse burns: 0.92 at 180 ticks, 1.94 at 10.
            boolean beep = f.ticks > 60 ? (f.ticks % 20 == 0) : (f.ticks % 10 == 0);
            if (beep && f.ticks > 0) {
                float pitch = 0.8f + 1.2f * (1f - f.ticks / (float) Config.FUSE_TICKS);
                Fx.beep(f.level, f.pos, pitch);
            }
            if (f.ticks <= 0) {
                // Removing from a CopyOnWriteArrayList while iterating it is allowed, because the
                // loop walks a snapshot taken when it began, so no ConcurrentModificationException
                // is thrown.
                st.fuses.remove(f);
                // Consume the bomb block; ignition happens this same tick.
                MC.setBlock(f.level, f.pos, Blocks.AIR, 3);
                st.detonations.add(new Detonation(f.level, MC.bx(f.pos), MC.by(f.pos), MC.bz(f.pos), f.yieldIdx));
                st.dirty = true;
            }
        }

        // Once a second, let finished blasts re-check the chunks around each player.
        if (st.tick % 20 == 0) {
            for (Detonation d : st.detonations) {
                if (d.phase < 2) {
                    continue;
                }
                for (Player p : MC.players(d.level)) {
                    // Floor before the shift keeps negative coordinates right: x = -0.5 floors to
                    // -1, and -1 >> 4 is chunk -1. A plain int cast would give 0 and chunk 0.
                    int cx = (int) Math.floor(MC.ex(p)) >> 4;
                    int cz = (int) Math.floor(MC.ez(p)) >> 4;
                    d.verifyAround(cx, cz);
                }
            }
        }

        // Detonations: one shared slice budget (block ops + a wall-clock cap) and one audit stride
        // sized to the current count, handed out in list order.
        if (!st.detonations.isEmpty()) {
            Blocks.init();
            Detonation.auditStride = st.detonations.size();
            long deadline = System.nanoTime() + Config.TICK_TIME_BUDGET_MS * 1_000_000L;
            int budget = Config.BLOCK_BUDGET_PER_TICK;
            for (Detonation d : st.detonations) {
                // Both limits are checked only between blasts. One blast may overrun them, and the
                // budget can go negative.
                if (budget <= 0 || System.nanoTime() >= deadline) {
                    break;
                }
                int phaseBefore = d.phase;
                budget -= d.tick(st.tick, budget, deadline);
                // A phase change marks the state dirty so that the new phase reaches the next
                // autosave.
                if (d.phase != phaseBefore) {
                    st.dirty = true;
                }
            }
        }

        // Autosave.
        if (st.dirty && st.tick % 100 == 0) {
            save(server, st);
            st.dirty = false;
        }
    }

    /** Records the level and queues newly loaded footprint chunks that were not yet processed. */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        LevelHook.note(level);
        // Only servers that already have state are checked. A chunk load never creates state.
        ServerState st = STATES.get(MC.server(level));
        if (st == null || st.detonations.isEmpty()) return;
        ChunkPos pos = MC.chunkPos(event.getChunk());
        int cx = MC.chunkX(pos), cz = MC.chunkZ(pos);
        long m = Detonation.key(cx, cz);
        for (Detonation d : st.detonations) {
            // Chunks are queued only for blasts in this level that are past phase 0, not yet
            // processed, and inside the footprint.
            if (d.level != level || d.phase < 1 || d.processedChunks.contains(m)
                    || !d.withinFootprint(cx, cz)) {
                continue;
            }
            d.lazyQueue.add(m);
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        ServerState st = STATES.get(server);
        if (st != null) {
            save(server, st);
        }
        // The state is removed only after the final save. Clearing SERVER stops ticking until a
        // level of the next server is noted.
        STATES.remove(server);
        LevelHook.forget(server);
        SERVER = null;
    }

    // ------------------------------------------------------------------ Mid-blast resume

    private static Path stateFile(MinecraftServer server) {
        return MC.worldRoot(server).resolve("realnukes_state.txt");
    }

    private static void loadState(MinecraftServer server, ServerState st) {
        if (st.loaded) {
            return;
        }
        // The flag is set before reading, so a missing or unreadable file is not retried every
        // tick.
        st.loaded = true;
        Path path = stateFile(server);
        if (!Files.exists(path)) {
            return;
        }
        // If the size can't be read it stays 0, and the file is then treated as not oversized.
        long size = 0;
        try {
            size = Files.size(path);
        } catch (IOException ignored) {
        }
        boolean oversizedLegacy = size > LEGACY_MIGRATE_LIMIT;
        int blasts = 0, migrated = 0;
        // Records are parsed here (a D line, then its B line) but bound to levels only in bindPending.
        long start = System.nanoTime();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String line;
            Detonation.ChunkBits bits = null;
            String[] cur = null;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == 'V') {
                    continue;
                }
                char tag = line.charAt(0);
                if (tag == 'D') {
                    // A record is flushed when the next D line starts or at end of file. A B or C
                    // line that comes before a usable D line is ignored.
                    if (cur != null) {
                        addPending(st, cur, bits);
                        blasts++;
                    }
                    cur = line.split(" ");
                    // Only the tag "D" counts as legacy. Format 2 writes "D2". The V header line
                    // is skipped and its number is never checked.
                    boolean legacy = cur[0].equals("D");
                    if (legacy) {
                        migrated++;
                    }
                    bits = bitsFor(cur);
                    // An oversized legacy record skips its C lines (see the guard below), so every
                    // chunk is marked processed instead.
                    if (legacy && bits != null && oversizedLegacy) {
                        bits.fill(); // too big to replay: resume as fully-processed
                    }
                } else if (tag == 'B' && cur != null && bits != null) {
                    // substring(2) drops the "B " prefix.
                    bits.setWords(decodeBits(line.substring(2)));
                } else if (tag == 'C' && cur != null && bits != null && !oversizedLegacy) {
                    migrateLegacyLine(line, bits);
                }
            }
            if (cur != null) {
                addPending(st, cur, bits);
                blasts++;
            }
        } catch (Exception e) {
            System.err.println("[realnukes] failed to load state: " + e);
        }
        double ms = (System.nanoTime() - start) / 1_000_000.0;
        System.out.println("[realnukes] loaded " + blasts + " footprint(s) from " + (size / 1024)
                + " KB in " + Math.round(ms) + " ms"
                + (migrated > 0 ? " (migrated " + migrated + " legacy record(s)"
                + (oversizedLegacy ? " - oversized, marked complete" : "") + ")" : ""));

        // Keep the legacy file as a backup; the next autosave writes format 2.
        if (migrated > 0) {
            // The reader is closed by this point. Marking the state dirty makes the next autosave
            // tick (a multiple of 100) write format 2.
            try {
                Files.move(path, path.resolveSibling("realnukes_state_v1.bak"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            st.dirty = true;
        }
    }

    /** Validated rebuild of a bit set from either generation's header (null on garbage). */
    private static Detonation.ChunkBits bitsFor(String[] p) {
        try {
            int x = Integer.parseInt(p[2]), z = Integer.parseInt(p[4]);
            int yi = Integer.parseInt(p[5]);
            if (yi < 0 || yi >= Physics.YIELDS_KT.length) {
                return null;
            }
            // Legacy headers have no R. Example: a 2-psi range of 1000 blocks gives ceil 1000,
            // which is 62 chunks after >> 4, plus a margin of 2, so R = 64.
            int R = p.length >= 8 ? Integer.parseInt(p[7])
                    : ((int) Math.ceil(Physics.rangeAtPsi(Config.LEGACY_OUTER_PSI, Physics.YIELDS_KT[yi])) >> 4) + 2;
            // Centered on the blast's chunk; the y coordinate is not needed.
            return new Detonation.ChunkBits(x >> 4, z >> 4, R);
        } catch (Exception e) {
            return null;
        }
    }

    private static void addPending(ServerState st, String[] p, Detonation.ChunkBits bits) {
        // Any field that fails to parse drops the whole record without a message.
        if (bits == null || p.length < 6) {
            return;
        }
        try {
            // D2 DIM X Y Z YIELD PHASE R HOB RUGGED FLOODY FLOODDONE SEAY GROUNDY, with fallbacks
            // for shorter lines: R=bits.R, HOB=0, RUGGED=0, FLOODDONE=1, the rest Integer.MIN_VALUE.
            st.pending.add(new Pending(p[1],
                    Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]),
                    Integer.parseInt(p[5]), bits.R,
                    p.length >= 9 ? Integer.parseInt(p[8]) : 0,
                    p.length >= 10 ? Integer.parseInt(p[9]) : 0,
                    p.length >= 11 ? Integer.parseInt(p[10]) : Integer.MIN_VALUE,
                    p.length >= 12 ? Integer.parseInt(p[11]) : 1,
                    p.length >= 13 ? Integer.parseInt(p[12]) : Integer.MIN_VALUE,
                    p.length >= 14 ? Integer.parseInt(p[13]) : Integer.MIN_VALUE,
                    bits.words()));
        } catch (Exception ignored) {
        }
    }

    /** Replays a legacy (format &lt;2) C line's packed longs into the bitset. */
    static void migrateLegacyLine(String line, Detonation.ChunkBits bits) {
        // Starting at index 1 skips the 'C' tag. A token with trailing junk keeps its numeric
        // prefix, while a bare "-" or a non-numeric token adds nothing. Digits past the long range
        // wrap, but "-9223372036854775808" still ends at Long.MIN_VALUE.
        int len = line.length(), i = 1;
        while (i < len) {
            while (i < len && line.charAt(i) == ' ') {
                i++;
            }
            if (i >= len) {
                break;
            }
            boolean neg = false;
            if (line.charAt(i) == '-') {
                neg = true;
                i++;
            }
            long v = 0;
            boolean any = false;
            while (i < len) {
                char c = line.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
                v = v * 10 + (c - '0');
                any = true;
                i++;
            }
            if (any) {
                bits.add(neg ? -v : v);
            }
            while (i < len && line.charAt(i) != ' ') {
                i++; // skip junk tokens
            }
        }
    }

    /** Bind recovered footprints to their levels; those whose level is not known yet stay pending. */
    private static void bindPending(MinecraftServer server, ServerState st) {
        Map<String, ServerLevel> known = LevelHook.levels(server);
        // Nothing is bound until at least one level of this server has been noted.
        if (known == null || known.isEmpty()) {
            return;
        }
        for (Iterator<Pending> it = st.pending.iterator(); it.hasNext(); ) {
            Pending q = it.next();
            ServerLevel level = known.get(q.dim);
            if (level == null) {
                continue; // a dimension may simply not be loaded yet — wait
            }
            // A missing FLOODDONE defaults to 1, so records without it resume with the flood
            // treated as finished.
            Detonation d = new Detonation(level, q.x, q.y, q.z, q.yieldIdx, true,
                    q.hob, q.rugged != 0, q.floodY, q.floodDone != 0, q.seaY, q.groundY);
            // Recovered blasts always resume in phase 2, whatever phase they were saved in.
            d.phase = 2;
            // An equal radius lets the words be copied straight in. A different radius needs
            // importFrom to remap them.
            if (q.R == d.processedChunks.R) {
                d.processedChunks.setWords(q.bits);
            } else {
                // Saved with a different radius: convert into the current layout.
                d.processedChunks.importFrom(q.R, q.bits);
            }
            st.detonations.add(d);
            it.remove();
            st.dirty = true;
        }
    }

    static void save(MinecraftServer server, ServerState st) {
        Path path = stateFile(server);
        try (BufferedWriter w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            w.write("V " + FORMAT);
            w.newLine();
            // Unbound records are written back with phase 2, so they survive a session in which
            // their dimension never loaded.
            for (Pending q : st.pending) { // carry forward blasts whose level wasn't seen this session
                w.write("D2 " + q.dim + " " + q.x + " " + q.y + " " + q.z + " " + q.yieldIdx
                        + " 2 " + q.R + " " + q.hob + " " + q.rugged + " "
                        + q.floodY + " " + q.floodDone + " " + q.seaY + " " + q.groundY);
                w.newLine();
                w.write("B " + encodeBits(q.bits));
                w.newLine();
            }
            for (Detonation d : st.detonations) {
                w.write("D2 " + MC.dimensionId(d.level) + " " + d.gx + " " + d.gy + " " + d.gz
                        + " " + d.yieldIdx + " " + Math.max(2, d.phase) + " "
                        + d.processedChunks.R + " " + d.hob + " " + (d.rugged ? 1 : 0) + " "
                        + (d.floodPlanned ? d.floodY : Integer.MIN_VALUE) + " "
                        + (d.floodDone ? 1 : 0) + " "
                        + (d.waterBurst ? d.seaY : Integer.MIN_VALUE) + " " + d.groundY);
                w.newLine();
                w.write("B " + encodeBits(d.processedChunks.words()));
                w.newLine();
            }
        } catch (IOException e) {
            System.err.println("[realnukes] failed to save state: " + e);
        }
    }

    /** GZIP-Base64 of a bitset's words (zero runs compress to almost nothing). */
    static String encodeBits(long[] words) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                DataOutputStream out = new DataOutputStream(gz);
                // Layout: an int word count, then each long, all big-endian inside the GZIP
                // stream.
                out.writeInt(words.length);
                for (long v : words) {
                    out.writeLong(v);
                }
                out.flush();
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            return "";
        }
    }

    /** Inverse of {@link #encodeBits}; returns an empty array on bad input. */
    static long[] decodeBits(String b64) {
        try {
            // trim() tolerates trailing whitespace such as a carriage return.
            byte[] compressed = Base64.getDecoder().decode(b64.trim());
            try (GZIPInputStream gz =
                         new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                DataInputStream in = new DataInputStream(gz);
                int n = in.readInt();
                // The cap of 4194304 words (32 MiB of longs) rejects corrupt counts before
                // allocating.
                if (n < 0 || n > 4194304) {
                    return new long[0]; // implausible length
                }
                long[] words = new long[n];
                for (int i = 0; i < n; i++) {
                    words[i] = in.readLong();
                }
                return words;
            }
        } catch (Exception e) {
            return new long[0];
        }
    }

    /**
     * Remembers the levels seen per server (keyed by dimension id) so recovered blasts can be
     * bound to them, and publishes the live server.
     */
    static final class LevelHook {
        private static final Map<MinecraftServer, Map<String, ServerLevel>> SEEN =
                new ConcurrentHashMap<>();

        static void note(ServerLevel level) {
            MinecraftServer server = MC.server(level);
            if (server == null) return;
            // Every note republishes the server, so the most recently noted server wins.
            DetonationManager.SERVER = server;
            // putIfAbsent keeps the first level seen for each dimension id.
            SEEN.computeIfAbsent(server, s -> new ConcurrentHashMap<>())
                    .putIfAbsent(MC.dimensionId(level), level);
        }

        static Map<String, ServerLevel> levels(MinecraftServer server) {
            return SEEN.get(server);
        }

        static void forget(MinecraftServer server) {
            SEEN.remove(server);
        }
    }
}
