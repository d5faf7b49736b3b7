// Stand-in for Minecraft's Player: inventory, hands, facing, sneaking and creative flags; messages are printed.
package net.minecraft.world.entity.player;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public final Inventory inventory = new Inventory();
    public boolean sneaking, creative;
    public Direction facing = Direction.NORTH;

    public Player(Level level, double x, double y, double z) { super(level, "player", x, y, z, 20); }

    public Inventory getInventory() { return inventory; }

    /** Mojmap: displayClientMessage. */
    public void m_5661_(Component text, boolean overlay) { level.record((overlay ? "[overlay] " : "[chat] ") + text.getString()); }
    /** Mojmap: isCreative. */
    public boolean m_7500_() { return creative; }
    /** Mojmap: addItem. */
    public boolean m_36356_(ItemStack stack) { return inventory.add(stack); }

    @Override public boolean m_6144_() { return sneaking; }

    /** Mojmap: hurt; in creative the player is invulnerable, as the game's abilities make him. */
    @Override public boolean m_6469_(DamageSource source, float amount) { return !creative && super.m_6469_(source, amount); }

    @Override
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items[inventory.selected] = stack; else inventory.offhand = stack;
    }
}
