// Stand-in for Minecraft's DamageSource: its message id only.
package net.minecraft.world.damagesource;

public record DamageSource(String msgId) {
}
