// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    /**
     * The properties are ignored, so stack size, durability and the like have no effect, unlike
     * the game's Item.
     */
    public Item(Properties properties) {}

    @Override public Item m_5456_() { return this; }

    /** Mojmap: useOn. */
    public InteractionResult m_6225_(UseOnContext ctx) { return InteractionResult.PASS; }
    /** Mojmap: use. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.m_21120_(hand));
    }

    /**
     * The game prints only the id's path; this prints the whole registry key with its namespace.
     */
    @Override public String toString() { return String.valueOf(ForgeRegistries.ITEMS.getKey(this)); }

    public static class Properties {
    }
}
