// Stand-in for Minecraft's ResourceKey: a typed id; the constants are compared by identity.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) { this.location = location; }

    /** Mojmap: location. */
    public ResourceLocation m_135782_() { return location; }
    @Override public String toString() { return "ResourceKey[" + location + "]"; }
}
