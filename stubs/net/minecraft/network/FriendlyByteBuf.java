// Stand-in for Minecraft's FriendlyByteBuf: the stand-in sends no extra opening data.
package net.minecraft.network;

public class FriendlyByteBuf {
}
