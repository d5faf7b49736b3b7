// Stand-in for Minecraft's particle types; each is its own options, as the game's simple types are.
package net.minecraft.core.particles;

public class ParticleType implements ParticleOptions {
}
