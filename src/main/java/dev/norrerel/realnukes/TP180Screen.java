package dev.norrerel.realnukes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class TP180Screen extends AbstractContainerScreen<TP180Menu> {

    private static final ResourceLocation BG =
            new ResourceLocation("realnukes", "textures/gui/tp180.png");
    private static final ResourceLocation PARTS =
            new ResourceLocation("realnukes", "textures/gui/tp180_parts.png");

    // Panel geometry in "texture space" (= screen space; coordinates are leftPos-relative).
    static final int W = 220, H = 252;
    static final int DIAL_X = 10, DIAL_Y = 138, DIAL_W = 200, DIAL_H = 16;
    static final int MARKER_X = 240, MARKER_Y = 240, MARKER_W = 7, MARKER_H = 12;

    // Sprite region and panel position of each component, as (regionU, regionV, regionW, regionH, destX, destY).
    static final int[][] RECTS = {
        {0, 0, 39, 39, 61, 42},         // plutonium pit
        {40, 0, 45, 45, 58, 39},        // beryllium neutron reflector
        {86, 0, 61, 61, 50, 31},        // explosive lens charge
        {148, 0, 73, 73, 44, 25},       // multipoint initiation tiles
        {222, 0, 33, 61, 16, 31},       // tritium system and neutron guns
        {0, 74, 67, 81, 48, 21},        // primary channel filler
        {68, 74, 44, 67, 114, 28},      // interstage assembly
        {113, 74, 63, 63, 141, 30},     // secondary assembly
        {177, 74, 51, 81, 156, 21}      // secondary channel filler
    };

    public TP180Screen(TP180Menu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
        this.f_97729_ = 6;            // title label row
        // 252 - 92 = 160, just above the inventory slots starting at y 172.
        this.f_97731_ = H - 92;       // "Inventory" label lands above the player inventory
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        g.m_280218_(BG, f_97735_, f_97736_, 0, 0, W, H);
        // Components, exactly as seated.
        for (int i = 0; i < TP180Menu.PARTS && i < RECTS.length; i++) {
            // Drawn in slot order, so where regions overlap a later component covers an earlier
            // one.
            if (!f_97732_.m_38853_(i).m_6657_()) continue;
            int[] r = RECTS[i];
            g.m_280218_(PARTS, f_97735_ + r[4], f_97736_ + r[5], r[0], r[1], r[2], r[3]);
        }
        // Dial marker, one 30 px step per dial setting.
        int cap = TP180Block.maxDial(f_97732_.seatedCount());
        if (cap >= 0) {
            int d = f_97732_.dial();
            if (d > cap) d = cap;
            // Dial 0 centres 18 px into the panel and dial 6 at 198, inside the 200 px strip from
            // x 10.
            int cx = f_97735_ + DIAL_X + 8 + d * 30;
            // The 12 px marker is centred on the 16 px strip, 2 px down.
            g.m_280218_(PARTS, cx - MARKER_W / 2, f_97736_ + DIAL_Y + (DIAL_H - MARKER_H) / 2,
                    MARKER_X, MARKER_Y, MARKER_W, MARKER_H);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Status line: the component count while inert, otherwise the selected yield.
        super.m_280003_(g, mouseX, mouseY);
        int seated = f_97732_.seatedCount();
        int cap = TP180Block.maxDial(seated);
        String y = (cap < 0)
                ? seated + " / 9 - inert"
                : "Yield  " + Physics.YIELD_NAMES[TP180Block.dialYield(Math.min(f_97732_.dial(), cap))];
        g.m_280488_(f_96547_, y, 148, 6, 4210752);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Click on the yield dial strip = cycle (server authoritative via the menu button).
        int rx = f_97735_ + DIAL_X, ry = f_97736_ + DIAL_Y;
        if (mouseX >= rx && mouseX < rx + DIAL_W && mouseY >= ry && mouseY < ry + DIAL_H) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91072_ != null) {
                // Sends BTN_DIAL for this menu; the server steps the dial and the new value
                // returns through the data slot.
                mc.f_91072_.m_105208_(f_97732_.f_38840_, TP180Menu.BTN_DIAL);
            }
            // The click is consumed even when nothing could be sent.
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
}
