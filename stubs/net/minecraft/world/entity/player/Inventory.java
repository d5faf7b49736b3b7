// Stand-in for Minecraft's player Inventory: 36 slots (0-8 the hotbar), the off hand, the selected slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int OFFHAND = 40;

    public final ItemStack[] items = new ItemStack[36];
    public ItemStack offhand = ItemStack.f_41583_;
    public int selected;

    public Inventory() { Arrays.fill(items, ItemStack.f_41583_); }

    public ItemStack getSelected() { return items[selected]; }

    /** Merges into stacks of the same item and tag up to 64, then the first empty slots; false when not all fitted. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < items.length && !stack.m_41619_(); i++) {
                boolean empty = items[i].m_41619_();
                if (pass == 0 ? empty || !ItemStack.isSameItemSameTags(items[i], stack) : !empty) continue;
                if (empty) { items[i] = stack.copy(); items[i].setCount(0); }
                int moved = Math.min(64 - items[i].getCount(), stack.getCount());
                items[i].setCount(items[i].getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.m_41619_();
    }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack m_8020_(int slot) { return slot == OFFHAND ? offhand : items[slot]; }
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot == OFFHAND) offhand = stack; else items[slot] = stack; }
    @Override public void m_6596_() {}
}
