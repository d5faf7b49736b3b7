package dev.norrerel.realnukes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Explosion particle/sound effects. Sounds and particle types are vanilla ones,
 * looked up lazily through the Forge registries on first use.
 */
public final class Fx {
    private Fx() {}

    private static SoundEvent EXPLODE, THUNDER, PLING;
    public static ParticleOptions EXPL, SMOKE, FLAME, CAMPFIRE, FLASH, CLOUD, POOF, ASH, LAVA;

    private static void init() {
        // EXPLODE doubles as the done flag. The public particle fields stay null until a method
        // that calls init() has run.
        if (EXPLODE != null) return;
        EXPLODE = MC.sound("entity.generic.explode");
        EXPL = MC.particle("explosion_emitter");
        SMOKE = MC.particle("large_smoke");
        FLAME = MC.particle("flame");
        CAMPFIRE = MC.particle("campfire_cosy_smoke");
        FLASH = MC.particle("flash");
        CLOUD = MC.particle("cloud");
        POOF = MC.particle("poof");
        ASH = MC.particle("white_ash");
        LAVA = MC.particle("lava");
        THUNDER = MC.sound("entity.lightning_bolt.thunder");
        PLING = MC.sound("block.note_block.pling");
    }

    /**
     * Sends the particles to every player in the level, each with the forced
     * (long-distance) variant so the effect is visible from far away.
     */
    public static void emit(ServerLevel level, ParticleOptions opt, double x, double y, double z,
                            int count, double sx, double sy, double sz, double speed) {
        // players() is typed as Player, but on a ServerLevel the list holds ServerPlayers, which
        // the forced send requires.
        for (ServerPlayer p : (List<ServerPlayer>) MC.players(level)) {
            MC.sendParticlesForce(level, p, opt, x, y, z, count, sx, sy, sz, speed);
        }
    }

    /** Rumble for a pending blast: low boom, nothing visible yet. Pitched down for weight. */
    public static void rumble(ServerLevel level, BlockPos pos) {
        init();
        // Volume 3 reaches about 48 blocks.
        MC.playSound(level, pos, EXPLODE, SoundSource.PLAYERS, 3f, 0.55f);
    }

    /** A short note-block beep at the given pitch. */
    public static void beep(Level level, BlockPos pos, float pitch) {
        init();
        MC.playSound(level, pos, PLING, SoundSource.BLOCKS, 3f, pitch);
    }

    /** Play the subterranean phase: a muted distant rumble and a single small puff
     *  at the surface. */
    public static void undergroundFx(Detonation d) {
        init();
        BlockPos at = new BlockPos(d.gx, d.gy, d.gz);
        // A volume above 1 widens hearing range by about 16 blocks per unit, so 160 carries
        // roughly 2560 blocks and 110 about 1760.
        MC.playSound(d.level, at, EXPLODE, SoundSource.BLOCKS, 160f, 0.12f); // muted, distant, wide carry
        MC.playSound(d.level, at, EXPLODE, SoundSource.BLOCKS, 110f, 0.22f);
        // Just a small puff at the site - a bare hint something went down there.
        MC.sendParticles(d.level, EXPL, d.gx + .5, d.groundY + 1, d.gz + .5, 3, 4, 1, 4, 0);
    }

    /** At the fireball transition: the one sudden, very loud, immensely visible moment. */
    public static void groundZeroFx(Detonation d) {
        init();
        BlockPos at = new BlockPos(d.gx, d.gy + 2, d.gz);
        // Ground zero: loud and wide enough to carry to spectators.
        MC.playSound(d.level, at, EXPLODE, SoundSource.BLOCKS, 400f, 0.55f);
        MC.playSound(d.level, at, THUNDER, SoundSource.BLOCKS, 400f, 0.5f);
        emit(d.level, EXPL, d.gx + .5, d.gy + 2, d.gz + .5, 12, 6, 6, 6, 0);
        // Thick smoke cap and flames, spread in proportion to the crater radius.
        emit(d.level, SMOKE, d.gx + .5, d.gy + 6, d.gz + .5, 400, d.craterR * 0.4, 14, d.craterR * 0.4, 0.05);
        emit(d.level, FLAME, d.gx + .5, d.gy + 3, d.gz + .5, 250, d.craterR * 0.35, 8, d.craterR * 0.35, 0.08);
        // A tall plume/mushroom stalk rising high above the site.
        emit(d.level, CAMPFIRE, d.gx + .5, d.gy + 20, d.gz + .5, 120, 4, 30, 4, 0.02);
    }

    public static void shockArrives(ServerLevel level, Player p, double psi) {
        init();
        // Local boom at the player's position; volume grows with psi, capped at 4.
        float vol = (float) Math.min(4.0, 0.6 + psi * 0.15);
        BlockPos pp = new BlockPos((int) MC.ex(p), (int) MC.ey(p), (int) MC.ez(p));
        MC.playSound(level, pp, EXPLODE, SoundSource.PLAYERS, vol, 0.6f);
        MC.playSound(level, pp, THUNDER, SoundSource.PLAYERS, vol, 0.7f);
    }
}
