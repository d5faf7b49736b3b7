// Stand-in for Minecraft's GuiGraphics: records what is drawn; a blit loads its texture from the classpath.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

/**
 * Records each draw as a line of text in drawn instead of rendering it.
 */
public class GuiGraphics {
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new HashMap<>();

    public final List<String> drawn = new ArrayList<>();

    /** Mojmap: blit(texture, x, y, u, v, width, height). */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int w, int h) {
        BufferedImage image = TEXTURES.computeIfAbsent(texture, GuiGraphics::load);
        // Throws when the region runs past the loaded image, whereas Minecraft draws without
        // checking bounds.
        if (u < 0 || v < 0 || u + w > image.getWidth() || v + h > image.getHeight())
            throw new IllegalStateException("blit region " + u + "," + v + " " + w + "x" + h + " lies outside " + texture);
        drawn.add("blit " + texture + " " + x + " " + y + " " + u + " " + v + " " + w + " " + h);
    }

    /** Mojmap: drawString. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add("text \"" + text + "\" " + x + " " + y);
        return x + font.width(text);
    }

    private static BufferedImage load(ResourceLocation texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("missing texture " + path);
            return ImageIO.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("unreadable texture " + path, e);
        }
    }
}
