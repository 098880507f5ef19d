// Stand-in for Minecraft 1.20.1's Font.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

/** Text measured and drawn with a Java2D font sized to the game's 9-pixel lines. */
public class Font {
    public final int lineHeight = 9;
    private static final int BASELINE = 7;
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final FontMetrics metrics;

    public Font() {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = graphics.getFontMetrics(awtFont);
        graphics.dispose();
    }

    public int width(String text) {
        return text == null ? 0 : metrics.stringWidth(text);
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /** Draws text with its top-left at (x, y); returns the x after it, as drawString does. */
    int draw(Graphics2D graphics, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return x;
        }
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        graphics.setFont(awtFont);
        if (dropShadow) {
            graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | (color & 0xFF000000), true));
            graphics.drawString(text, x + 1, y + 1 + BASELINE);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, y + BASELINE);
        return x + width(text) + (dropShadow ? 1 : 0);
    }
}
