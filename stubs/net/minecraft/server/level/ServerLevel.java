// Stand-in for Minecraft's ServerLevel: the level plus the particle sends, which are printed for each
// player they reach (32 blocks, or 512 when forced, as the game sends them).
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(server, dimension); }

    /** Mojmap: sendParticles; answers how many players were sent it. */
    public int m_8767_(ParticleOptions options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players) if (m_8624_(p, options, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        return sent;
    }

    /** Mojmap: sendParticles(player, options, force, ...). */
    public boolean m_8624_(ServerPlayer player, ParticleOptions options, boolean force, double x, double y, double z,
                           int count, double dx, double dy, double dz, double speed) {
        double range = force ? 512 : 32;
        if (player.m_20275_(x, y, z) >= range * range) return false;
        record(String.format("[particles] %s %d at %.1f %.1f %.1f", particleId(options), count, x, y, z));
        return true;
    }
}
