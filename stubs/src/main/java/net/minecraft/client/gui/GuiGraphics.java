// Stand-in for Minecraft 1.20.1's GuiGraphics.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Draws in GUI coordinates into the frame picture held by the buffer source. */
public class GuiGraphics {
    /**
     * Draws with Java2D onto the buffer source's image rather than through GL, and applies no pose
     * transform, unlike the game's GuiGraphics.
     */
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final Graphics2D graphics;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
        this.graphics = bufferSource.graphics();
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(minX, maxX), Math.min(minY, maxY), Math.abs(maxX - minX), Math.abs(maxY - minY));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        graphics.setComposite(AlphaComposite.SrcOver);
        return font.draw(graphics, text, x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        drawString(font, string, x - font.width(string) / 2, y, color, true);
    }

    /** Draws the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture scaled into the box. */
    public void blit(ResourceLocation atlasLocation, int x, int y, int width, int height, float uOffset, float vOffset,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        AbstractTexture texture = minecraft.getTextureManager().getTexture(atlasLocation);
        BufferedImage image = texture.getPicture();
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        double scaleX = image.getWidth() / (double) textureWidth;
        double scaleY = image.getHeight() / (double) textureHeight;
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, texture.isBlur()
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Region edges are rounded to whole image pixels, where the game samples fractional UVs.
        graphics.drawImage(image, x, y, x + width, y + height,
                (int) Math.round(uOffset * scaleX), (int) Math.round(vOffset * scaleY),
                (int) Math.round((uOffset + regionWidth) * scaleX), (int) Math.round((vOffset + regionHeight) * scaleY), null);
    }
}
