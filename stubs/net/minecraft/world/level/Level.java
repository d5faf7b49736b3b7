// Stand-in for Minecraft's Level: one flat, chunked world with its entities. Chunks are made flat on first
// access; loading one posts ChunkEvent.Load; setBlock calls the old block's onRemove as the server does.
package net.minecraft.world.level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Level {
    public static final int MIN_Y = -64, MAX_Y = 320;

    /** Mojmap: isClientSide. */
    public final boolean f_46443_ = false;
    protected final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final BlockState[] flat = new BlockState[MAX_Y - MIN_Y];
    private final BlockState air = Blocks.get("air").m_49966_();
    public final List<Entity> entities = new ArrayList<>();
    public final List<ServerPlayer> players = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();

    protected Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        for (int y = MIN_Y; y < MAX_Y; y++) {
            flat[y - MIN_Y] = Blocks.get(y == MIN_Y ? "bedrock" : y <= 56 ? "stone" : y <= 59 ? "dirt" : y == 60 ? "grass_block" : "air").m_49966_();
        }
    }

    /** One key a chunk, scrambled by an odd multiplier (still one a chunk) so that the map's hashes spread. */
    private static long key(int cx, int cz) { return ((long) cx << 32 | (cz & 0xffffffffL)) * 0x9E3779B97F4A7C15L; }

    /** The chunk, made flat on first access and loaded (posting ChunkEvent.Load) if it was not. */
    public LevelChunk getChunk(int cx, int cz) {
        LevelChunk c = chunks.computeIfAbsent(key(cx, cz), k -> new LevelChunk(new ChunkPos(cx, cz), flat));
        if (!c.loaded) {
            c.loaded = true;
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(c, this));
        }
        return c;
    }

    /** Loads the chunks within 8 of the player's and unloads those farther than 10 (their blocks kept). */
    public void updateLoadedChunks(Player player) {
        int pcx = (int) Math.floor(player.x) >> 4, pcz = (int) Math.floor(player.z) >> 4;
        for (LevelChunk c : chunks.values()) {
            ChunkPos p = c.m_7697_();
            if (Math.max(Math.abs(p.f_45578_ - pcx), Math.abs(p.f_45579_ - pcz)) > 10) c.loaded = false;
        }
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) getChunk(pcx + dx, pcz + dz);
    }

    /** Writes each chunk's cells that differ from the flat world, as the game saves its chunks at stop. */
    public void save(Path file) throws IOException {
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8))) {
            for (LevelChunk c : chunks.values()) {
                for (int y = MIN_Y; y < MAX_Y; y++) {
                    if (!c.hasCells(y)) continue;
                    for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
                        BlockState s = c.get(lx, y, lz);
                        if (!s.equals(flat[y - MIN_Y])) w.println(c.m_7697_().f_45578_ + " " + c.m_7697_().f_45579_ + " " + lx + " " + y + " " + lz + " " + s);
                    }
                }
            }
        }
    }

    /** Reads back what save wrote; the chunks stay unloaded until something loads them. */
    public void load(Path file) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(file)), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split(" ");
                int cx = Integer.parseInt(f[0]), cz = Integer.parseInt(f[1]);
                chunks.computeIfAbsent(key(cx, cz), k -> new LevelChunk(new ChunkPos(cx, cz), flat))
                        .set(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), BlockState.parse(f[5]));
            }
        }
    }

    /** Mojmap: getBlockState. */
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < MIN_Y || y >= MAX_Y) return air;
        return getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).get(pos.m_123341_() & 15, y, pos.m_123343_() & 15);
    }

    /** Mojmap: setBlock. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int y = pos.m_123342_();
        if (y < MIN_Y || y >= MAX_Y) return false;
        LevelChunk c = getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockState old = c.get(pos.m_123341_() & 15, y, pos.m_123343_() & 15);
        if (old.equals(state)) return false;
        c.set(pos.m_123341_() & 15, y, pos.m_123343_() & 15, state);
        old.m_60734_().m_6810_(old, this, pos, state, false);
        return true;
    }

    /** Mojmap: getHeight; an unloaded column answers the bottom of the world. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        if (!m_7232_(x >> 4, z >> 4)) return MIN_Y;
        return getChunk(x >> 4, z >> 4).height(type, x & 15, z & 15);
    }

    /** Mojmap: getMinBuildHeight / getMaxBuildHeight / hasChunk. */
    public int m_141937_() { return MIN_Y; }
    public int m_151558_() { return MAX_Y; }
    public boolean m_7232_(int cx, int cz) { LevelChunk c = chunks.get(key(cx, cz)); return c != null && c.loaded; }

    /** Mojmap: clip. Walks the segment and answers the first solid block hit (fluids pass), or a miss; like
     *  getBlockState, it loads the chunks it crosses. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 a = ctx.from, b = ctx.to;
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.05);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            Vec3 p = new Vec3(a.f_82479_ + dx * t, a.f_82480_ + dy * t, a.f_82481_ + dz * t);
            BlockPos bp = new BlockPos((int) Math.floor(p.f_82479_), (int) Math.floor(p.f_82480_), (int) Math.floor(p.f_82481_));
            if (bp.equals(last)) continue;
            last = bp;
            if (m_8055_(bp).m_60734_().properties().solid)
                return new BlockHitResult(p, Direction.UP, bp, false);
        }
        return new BlockHitResult(b, Direction.UP, last, true);
    }

    /** Mojmap: getEntities(except, box): living ones whose position lies in the box. */
    public List<Entity> m_45933_(Entity except, AABB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.m_6084_() && box.contains(e.x, e.y, e.z)) out.add(e);
        return out;
    }

    /** Mojmap: players / damageSources / dimension / getServer. */
    public List<? extends Player> m_6907_() { return players; }
    public DamageSources m_269111_() { return damageSources; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public MinecraftServer m_7654_() { return server; }

    /** Mojmap: playSound; printed. */
    public void m_245803_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record(String.format("[sound] %s %.2f %.2f at %s", sound.getLocation(), volume, pitch, pos));
    }

    public void record(String line) { server.record(line); }

    protected static String particleId(Object options) {
        return String.valueOf(ForgeRegistries.PARTICLE_TYPES.getKey((net.minecraft.core.particles.ParticleType) options));
    }
}
