// Stand-in for Minecraft's DataSlot.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    /** Mojmap: get / set. */
    public abstract int m_6501_();
    public abstract void m_6422_(int value);
}
