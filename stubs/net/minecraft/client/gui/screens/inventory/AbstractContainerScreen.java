// Stand-in for Minecraft's AbstractContainerScreen: the panel centred on the screen, its labels and slot clicks.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** Mojmap: imageWidth, imageHeight, titleLabelY, inventoryLabelY, leftPos, topPos, menu. */
    protected int f_97726_ = 176, f_97727_ = 166;
    protected int titleLabelX = 8, f_97729_ = 6, inventoryLabelX = 8, f_97731_ = f_97727_ - 94;
    protected int f_97735_, f_97736_;
    protected final T f_97732_;
    protected final Component playerInventoryTitle = Component.m_237113_("Inventory");

    protected AbstractContainerScreen(T menu, Inventory inv, Component title) { super(title); this.f_97732_ = menu; }

    public T getMenu() { return f_97732_; }
    public int leftPos() { return f_97735_; }
    public int topPos() { return f_97736_; }

    @Override
    protected void init() {
        f_97735_ = (width - f_97726_) / 2;
        f_97736_ = (height - f_97727_) / 2;
    }

    /** Mojmap: renderBg / renderLabels. Labels are drawn relative to the panel. */
    protected abstract void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY);
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280488_(f_96547_, title.getString(), titleLabelX, f_97729_, 4210752);
        g.m_280488_(f_96547_, playerInventoryTitle.getString(), inventoryLabelX, f_97731_, 4210752);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY) {
        m_7286_(g, 0f, mouseX, mouseY);
        m_280003_(g, mouseX, mouseY);
    }

    /** A click over a slot sends a left-click pickup to the server menu. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (Slot slot : f_97732_.slots) {
            double sx = f_97735_ + slot.x, sy = f_97736_ + slot.y;
            if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) {
                Minecraft.m_91087_().f_91072_.handleInventoryMouseClick(f_97732_.f_38840_, slot.index);
                return true;
            }
        }
        return false;
    }
}
