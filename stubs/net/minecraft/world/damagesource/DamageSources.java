// Stand-in for Minecraft's DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    /** Mojmap: explosion(source, attacker). */
    public DamageSource m_269036_(Entity source, Entity attacker) { return new DamageSource("explosion"); }
    /** Mojmap: inFire. */
    public DamageSource m_269387_() { return new DamageSource("inFire"); }
}
