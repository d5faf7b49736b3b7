// Stand-in for Minecraft's Screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    /** Mojmap: font. */
    protected Font f_96547_ = new Font();

    protected Screen(Component title) { this.title = title; }

    /**
     * Minecraft's init also takes the client instance; this one sets only the size.
     */
    public void init(int width, int height) { this.width = width; this.height = height; init(); }
    protected void init() {}
    public abstract void render(GuiGraphics g, int mouseX, int mouseY);
    /** Mojmap: mouseClicked. */
    public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }
}
