// Stand-in for Minecraft's ServerPlayer: the open menu and its sync to the client's copy.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(ServerLevel level, double x, double y, double z) { super(level, x, y, z); }

    public void teleportTo(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        level.updateLoadedChunks(this);
    }

    public int nextContainerCounter() { return containerCounter = containerCounter % 100 + 1; }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) mc.setScreen(null);
    }

    /** Sends the server menu's slots and data slots to the client's copy of it. */
    public void syncMenu() {
        Minecraft mc = Minecraft.m_91087_();
        if (containerMenu != null && mc != null && mc.screen instanceof AbstractContainerScreen<?> s
                && s.getMenu().f_38840_ == containerMenu.f_38840_) {
            containerMenu.syncTo(s.getMenu());
        }
    }
}
