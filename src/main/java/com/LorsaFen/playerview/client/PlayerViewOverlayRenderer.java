/*
 * Draws each overlay's text from a config at an offset from a base point, which the editor passes
 * as the camera's top-left corner. Overlays that are null, hidden or have blank text are skipped,
 * except that in editor mode blank text is replaced by a translated placeholder so the overlay
 * stays visible and can be picked.
 */
package com.LorsaFen.playerview.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class PlayerViewOverlayRenderer {
    private PlayerViewOverlayRenderer() {
    }

    public static void drawAll(GuiGraphics graphics, PlayerViewClientConfig config, int baseX, int baseY) {
        for (PlayerViewClientConfig.OverlayElement overlay : config.overlays) {
            draw(graphics, config, overlay, baseX, baseY, false);
        }
    }

    public static void draw(GuiGraphics graphics, PlayerViewClientConfig config, PlayerViewClientConfig.OverlayElement overlay, int baseX, int baseY, boolean editorPlaceholder) {
        if (overlay == null || !overlay.visible) {
            return;
        }

        // Text is trimmed before drawing, matching how the editor measures overlay width.
        String text = overlay.text == null ? "" : overlay.text.trim();
        if (text.isEmpty()) {
            if (!editorPlaceholder) {
                return;
            }
            text = Component.translatable("screen.playerview.default_camera_text").getString();
        }

        graphics.drawString(
                Minecraft.getInstance().font,
                text,
                baseX + overlay.x,
                baseY + overlay.y,
                0xFFFFFFFF,
                true
        );
    }

    public static void release(Minecraft minecraft) {
    }
}
