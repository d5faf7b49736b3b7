// Stand-in for Minecraft's Vec3.
package net.minecraft.world.phys;

public class Vec3 {
    /** Mojmap: x, y, z. */
    public final double f_82479_, f_82480_, f_82481_;

    public Vec3(double x, double y, double z) { f_82479_ = x; f_82480_ = y; f_82481_ = z; }

    public Vec3 add(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }
    /**
     * Prints two decimals separated by spaces, where Minecraft prints (x, y, z) in full.
     */
    @Override public String toString() { return String.format("%.2f %.2f %.2f", f_82479_, f_82480_, f_82481_); }
}
