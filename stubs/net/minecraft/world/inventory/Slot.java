// Stand-in for Minecraft's Slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public final int x, y;
    /** Its index in the menu. */
    public int index;

    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; this.x = x; this.y = y; }

    public ItemStack getItem() { return container.m_8020_(slot); }
    public void set(ItemStack stack) { container.m_6836_(slot, stack); container.m_6596_(); }
    /** Mojmap: hasItem / mayPlace / mayPickup. */
    public boolean m_6657_() { return !getItem().m_41619_(); }
    public boolean m_5857_(ItemStack stack) { return true; }
    public boolean m_8010_(Player player) { return true; }
    /** Mojmap: getMaxStackSize: how many items the slot holds. */
    public int m_6641_() { return 64; }
}
