// Stand-in for Minecraft's CreativeModeTabs: the tab keys.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> key(String name) { return new ResourceKey<>(new ResourceLocation("minecraft", name)); }

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    /** Mojmap: COMBAT. */
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");

    /** Every tab, in the game's order. */
    public static List<ResourceKey<CreativeModeTab>> allTabs() {
        // Only five of the game's tabs exist here, so this list lacks ones the game has, such as
        // natural blocks, functional blocks and food and drinks.
        return List.of(BUILDING_BLOCKS, REDSTONE_BLOCKS, TOOLS_AND_UTILITIES, f_256797_, INGREDIENTS);
    }
}
