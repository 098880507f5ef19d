// Stand-in for Minecraft 1.20.1's Gui (the in-game HUD).
package net.minecraft.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

public class Gui {
    private final Minecraft minecraft;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The action-bar line, shown for 60 ticks. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored; the game's Gui uses it to cycle the text colour.
        overlayMessageString = message;
        overlayMessageTime = 60;
    }

    /** The action-bar text now showing, or null. */
    public String getOverlayMessageText() {
        return overlayMessageTime > 0 && overlayMessageString != null ? overlayMessageString.getString() : null;
    }

    public void tick() {
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    public void render(GuiGraphics guiGraphics, float partialTick) {
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.getWindow(), guiGraphics, partialTick));
        String text = getOverlayMessageText();
        if (text != null) {
            // Drawn fully opaque throughout; the game fades this line out.
            guiGraphics.drawCenteredString(minecraft.font, Component.literal(text), guiGraphics.guiWidth() / 2, guiGraphics.guiHeight() - 68, 0xFFFFFFFF);
        }
    }
}
