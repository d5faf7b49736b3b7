// Stand-in for Forge's IForgeRegistry: ids to entries and back.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceLocation getKey(V value);
    V getValue(ResourceLocation key);
    void register(ResourceLocation key, V value);
    Collection<ResourceLocation> getKeys();
}
