package dev.norrerel.realnukes;

import net.minecraft.client.gui.screens.MenuScreens;

/** Client-side wiring: bind menus to their screens. */
public final class RNClient {
    private RNClient() {}

    /**
     * Runs through enqueueWork during client setup, after TP180_MENU is registered.
     */
    public static void init() {
        MenuScreens.m_96206_(RealNukes.TP180_MENU.get(),
                (menu, inv, title) -> new TP180Screen(menu, inv, title));
    }
}
