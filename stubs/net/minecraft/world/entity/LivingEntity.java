// Stand-in for Minecraft's LivingEntity: health that hurt lowers; dead at 0.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float health;

    public LivingEntity(Level level, String name, double x, double y, double z, float health) {
        super(level, name, x, y, z);
        this.health = health;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Takes the full amount, ignoring the armour, invulnerability ticks and fire immunity that
        // Minecraft's hurt applies.
        if (!m_6084_()) return false;
        health = Math.max(0, health - amount);
        level.record(String.format("[hurt] %s %.2f %s %.2f", name, amount, source.msgId(), health));
        return true;
    }

    @Override public boolean m_6084_() { return !removed && health > 0; }

    /** Mojmap: getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) { return ItemStack.f_41583_; }
}
