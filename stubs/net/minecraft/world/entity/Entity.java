// Stand-in for Minecraft's Entity: position, motion, fire; no physics.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    protected final Level level;
    public final String name;
    public double x, y, z;
    public Vec3 motion = new Vec3(0, 0, 0);
    public int secondsOnFire;
    public float eyeHeight = 1.62f;
    protected boolean removed;

    public Entity(Level level, String name, double x, double y, double z) {
        this.level = level;
        this.name = name == null ? "entity#" + nextId++ : name;
        this.x = x; this.y = y; this.z = z;
    }

    /** Mojmap: getX / getY / getZ / getEyePosition. */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight, z); }
    /** Mojmap: distanceToSqr. */
    public double m_20275_(double px, double py, double pz) { return (x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz); }
    /** Mojmap: setSecondsOnFire; a shorter burn never cuts a longer one. */
    public void m_20254_(int seconds) { secondsOnFire = Math.max(secondsOnFire, seconds); }
    /** Mojmap: hurt. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    /** Mojmap: push. */
    public void m_5997_(double dx, double dy, double dz) { motion = motion.add(dx, dy, dz); }
    /** Mojmap: isAlive. */
    public boolean m_6084_() { return !removed; }
    /** Mojmap: fireImmune. */
    public boolean m_5825_() { return false; }
    /** Mojmap: isShiftKeyDown. */
    public boolean m_6144_() { return false; }
    /** Mojmap: level. */
    public Level m_9236_() { return level; }

    @Override public String toString() { return name; }
}
