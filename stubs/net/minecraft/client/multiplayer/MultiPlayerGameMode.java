// Stand-in for Minecraft's MultiPlayerGameMode: hands the screen's clicks to the server menu, then syncs.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    private final ServerPlayer player;

    public MultiPlayerGameMode(ServerPlayer player) { this.player = player; }

    /** Mojmap: handleInventoryButtonClick. */
    public void m_105208_(int containerId, int buttonId) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.f_38840_ == containerId) menu.m_6366_(player, buttonId);
        player.syncMenu();
    }

    /** A left-click pickup on a slot of the open menu. */
    public void handleInventoryMouseClick(int containerId, int slotIndex) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.f_38840_ == containerId) menu.clicked(slotIndex, player);
        player.syncMenu();
    }
}
