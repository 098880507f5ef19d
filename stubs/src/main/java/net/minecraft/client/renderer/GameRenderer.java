// Stand-in for Minecraft 1.20.1's GameRenderer.
package net.minecraft.client.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer {
    private final Minecraft minecraft;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** World picture, level-stage event, HUD (unless hidden), open screen; flushed into the main target. */
    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        GuiGraphics guiGraphics = new GuiGraphics(minecraft, buffers);
        boolean inWorld = renderLevel && minecraft.level != null && minecraft.player != null;
        // A flat picture takes the place of level rendering.
        drawWorld(buffers.graphics(), guiGraphics.guiWidth(), guiGraphics.guiHeight(), inWorld);
        guiGraphics.flush();
        if (inWorld) {
            // Posted once, at AFTER_WEATHER only; Forge posts it at each stage of level rendering.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER));
        }
        if (!minecraft.options.hideGui) {
            minecraft.gui.render(guiGraphics, partialTick);
        }
        if (minecraft.screen != null) {
            var window = minecraft.getWindow();
            int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            // Drawn directly, without the ScreenEvent.Render events Forge posts around a screen.
            minecraft.screen.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        guiGraphics.flush();
    }

    /** A picture that differs per player: sky and ground tinted from the name, with the name and the game time. */
    private void drawWorld(Graphics2D graphics, int width, int height, boolean inWorld) {
        graphics.setComposite(AlphaComposite.Src);
        if (!inWorld) {
            graphics.setColor(new Color(0x202020));
            graphics.fillRect(0, 0, width, height);
            drawCentered(graphics, "Not connected", width, height / 2, Math.max(12, height / 20));
            return;
        }
        String name = minecraft.player.getGameProfile().getName();
        long time = minecraft.level.getGameTime();
        float hue = (name.hashCode() & 0xFFFF) / 65536.0F;
        int horizon = height * 2 / 3;
        graphics.setColor(Color.getHSBColor(hue, 0.45F, 0.85F));
        graphics.fillRect(0, 0, width, horizon);
        graphics.setColor(Color.getHSBColor(hue, 0.65F, 0.35F));
        graphics.fillRect(0, horizon, width, height - horizon);
        drawCentered(graphics, name, width, height / 2, Math.max(16, height / 7));
        drawCentered(graphics, "time " + time, width, height / 2 + Math.max(16, height / 8), Math.max(12, height / 14));
    }

    private static void drawCentered(Graphics2D graphics, String text, int width, int baseline, int size) {
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, size));
        FontMetrics metrics = graphics.getFontMetrics();
        int x = (width - metrics.stringWidth(text)) / 2;
        graphics.setColor(new Color(0x80000000, true));
        graphics.drawString(text, x + 3, baseline + 3);
        graphics.setColor(Color.WHITE);
        graphics.drawString(text, x, baseline);
    }
}
