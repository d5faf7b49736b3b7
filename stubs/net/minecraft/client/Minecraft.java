// Stand-in for Minecraft's client: the open screen and the game mode that talks to the server.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    /** Mojmap: gameMode. */
    public MultiPlayerGameMode f_91072_;
    public Screen screen;

    /** Mojmap: getInstance. */
    public static Minecraft m_91087_() { return instance; }

    /** The host's side: a client for the one player. */
    public static Minecraft start(ServerPlayer player) {
        instance = new Minecraft();
        instance.f_91072_ = new MultiPlayerGameMode(player);
        return instance;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(427, 240);
    }
}
