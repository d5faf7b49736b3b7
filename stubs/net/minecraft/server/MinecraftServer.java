// Stand-in for Minecraft's server: one overworld, a world folder (its blocks saved at stop), ticks and stop; what players see is printed.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    /** The world's blocks, saved at stop and read by the next server on the folder. */
    private static final String CHUNKS = "chunks.txt.gz";

    private final Path worldDir;
    public final ServerLevel overworld;
    /** Every printed line, for tests to read. */
    public final List<String> records = new ArrayList<>();
    public boolean echo = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, new ResourceKey<>(new ResourceLocation("minecraft", "overworld")));
        try {
            if (Files.exists(worldDir.resolve(CHUNKS))) overworld.load(worldDir.resolve(CHUNKS));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Mojmap: getWorldPath. */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.id).normalize(); }

    public ServerPlayer addPlayer(double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(overworld, x, y, z);
        overworld.players.add(p);
        overworld.entities.add(p);
        overworld.updateLoadedChunks(p);
        return p;
    }

    /** One tick: ServerTickEvent START and END, then each open menu that is no longer valid closes. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        for (ServerPlayer p : overworld.players) {
            if (p.containerMenu != null && !p.containerMenu.m_6875_(p)) p.closeContainer();
            p.syncMenu();
        }
    }

    /** Stopping posts ServerStoppingEvent, then saves the world's blocks. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        try {
            overworld.save(worldDir.resolve(CHUNKS));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void record(String line) {
        records.add(line);
        if (echo) System.out.println(line);
    }

}
