// Stand-in for Minecraft's LevelResource.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** Mojmap: ROOT. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    public final String id;

    private LevelResource(String id) { this.id = id; }
}
