// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, the carried stack and the left-click pickup.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private final MenuType<?> type;
    /** Mojmap: containerId. */
    public final int f_38840_;
    public final List<Slot> slots = new ArrayList<>();
    public final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> type, int id) { this.type = type; this.f_38840_ = id; }

    public MenuType<?> getType() { return type; }
    public ItemStack getCarried() { return carried; }

    /** Mojmap: addSlot / addDataSlot / getSlot. */
    protected Slot m_38897_(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected DataSlot m_38895_(DataSlot data) { dataSlots.add(data); return data; }
    public Slot m_38853_(int index) { return slots.get(index); }

    /** Mojmap: stillValid(access, player, block): the block still stands and the player is within 8 blocks. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.m_8055_(pos).m_60734_() == block
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    /** Mojmap: quickMoveStack / stillValid / clickMenuButton. */
    public abstract ItemStack m_7648_(Player player, int index);
    public abstract boolean m_6875_(Player player);
    public boolean m_6366_(Player player, int id) { return false; }

    /** A left-click pickup on a slot: take into the empty cursor, or put the carried stack (as much as the slot holds) into an empty slot. */
    public void clicked(int slotIndex, Player player) {
        Slot slot = slots.get(slotIndex);
        if (carried.m_41619_() && slot.m_6657_() && slot.m_8010_(player)) {
            carried = slot.getItem();
            slot.set(ItemStack.f_41583_);
        } else if (!carried.m_41619_() && !slot.m_6657_() && slot.m_5857_(carried)) {
            ItemStack put = carried.copy();
            put.setCount(Math.min(carried.getCount(), slot.m_6641_()));
            carried.m_41774_(put.getCount());
            if (carried.m_41619_()) carried = ItemStack.f_41583_;
            slot.set(put);
        }
    }

    /** Closing hands the carried stack back to the player. */
    public void removed(Player player) {
        if (!carried.m_41619_()) player.m_36356_(carried);
        carried = ItemStack.f_41583_;
    }

    /** What the game's sync sends: every slot's item and every data slot's value, onto the client's copy. */
    public void syncTo(AbstractContainerMenu client) {
        for (int i = 0; i < slots.size(); i++) client.slots.get(i).set(slots.get(i).getItem().copy());
        for (int i = 0; i < dataSlots.size(); i++) client.dataSlots.get(i).m_6422_(dataSlots.get(i).m_6501_());
        client.carried = carried.copy();
    }

}
