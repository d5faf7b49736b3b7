// Stand-in for Minecraft's ItemStack.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** Mojmap: EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }

    /** Mojmap: isEmpty. */
    public boolean m_41619_() { return item == null || count <= 0; }
    /** Mojmap: getItem (null for the empty stack). */
    public Item m_41720_() { return m_41619_() ? null : item; }
    public int getCount() { return m_41619_() ? 0 : count; }
    public void setCount(int count) { if (this != f_41583_) this.count = count; }
    /** Mojmap: shrink. */
    public void m_41774_(int n) { setCount(count - n); }
    /** Mojmap: setTag / getOrCreateTag / getTag. */
    public void m_41751_(CompoundTag tag) { this.tag = tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public CompoundTag m_41783_() { return tag; }

    public ItemStack copy() {
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, count);
        if (tag != null) s.tag = tag.copy();
        return s;
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && java.util.Objects.equals(a.tag, b.tag);
    }

    /**
     * The game prints only count and item, so an empty stack reads as zero air and no tag shows;
     * here it reads "empty" and shows the tag.
     */
    @Override public String toString() { return m_41619_() ? "empty" : count + " " + item + (tag == null ? "" : " " + tag); }
}
