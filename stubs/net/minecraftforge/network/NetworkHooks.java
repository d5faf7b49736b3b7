// Stand-in for Forge's NetworkHooks.openScreen: the server menu becomes the player's, the client builds its
// own copy through the menu type and its screen through the bound constructor.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class NetworkHooks {
    private NetworkHooks() {}

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        if (player.containerMenu != null) player.closeContainer();
        int id = player.nextContainerCounter();
        AbstractContainerMenu menu = provider.m_7208_(id, player.getInventory(), player);
        if (menu == null) return;
        player.containerMenu = menu;
        Inventory clientInventory = new Inventory();
        AbstractContainerMenu clientMenu = menu.getType().create(id, clientInventory);
        Minecraft.m_91087_().setScreen(MenuScreens.create(menu.getType(), clientMenu, clientInventory, provider.m_5446_()));
        player.syncMenu();
    }
}
