// Stand-in for Forge's ForgeRegistries, filled with the vanilla entries the mod looks up.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ForgeRegistries {
    private ForgeRegistries() {}

    public static final IForgeRegistry<Block> BLOCKS = new Registry<>();
    public static final IForgeRegistry<Item> ITEMS = new Registry<>();
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new Registry<>();
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new Registry<>();
    public static final IForgeRegistry<ParticleType> PARTICLE_TYPES = new Registry<>();

    static {
        Blocks.bootstrap();
        // Only these three vanilla sounds and the nine particles below are registered; any other
        // vanilla id of these kinds is absent here.
        for (String s : new String[]{"entity.generic.explode", "entity.lightning_bolt.thunder", "block.note_block.pling"}) {
            ResourceLocation id = new ResourceLocation("minecraft", s);
            SOUND_EVENTS.register(id, new SoundEvent(id));
        }
        for (String s : new String[]{"explosion_emitter", "large_smoke", "flame", "campfire_cosy_smoke", "flash", "cloud",
                "poof", "white_ash", "lava"}) {
            PARTICLE_TYPES.register(new ResourceLocation("minecraft", s), new ParticleType());
        }
    }

    private static final class Registry<V> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
        private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

        @Override public ResourceLocation getKey(V value) { return byValue.get(value); }
        @Override public V getValue(ResourceLocation key) { return byId.get(key); }
        @Override public Collection<ResourceLocation> getKeys() { return byId.keySet(); }

        @Override
        public void register(ResourceLocation key, V value) {
            if (byId.containsKey(key)) throw new IllegalStateException("Duplicate registration " + key);
            byId.put(key, value);
            byValue.put(value, key);
        }
    }
}
