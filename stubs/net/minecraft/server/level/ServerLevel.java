// Stand-in for Minecraft's ServerLevel: the level plus the particle sends, which are printed.
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(server, dimension); }

    /** Mojmap: sendParticles; answers how many players were sent it. */
    public int m_8767_(ParticleOptions options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        record(String.format("[particles] %s %d at %.1f %.1f %.1f", particleId(options), count, x, y, z));
        return players.size();
    }

    /** Mojmap: sendParticles(player, options, force, ...). */
    public boolean m_8624_(ServerPlayer player, ParticleOptions options, boolean force, double x, double y, double z,
                           int count, double dx, double dy, double dz, double speed) {
        record(String.format("[particles] %s %d at %.1f %.1f %.1f", particleId(options), count, x, y, z));
        return true;
    }
}
