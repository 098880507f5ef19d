// Stand-in for Minecraft 1.20.1's LocalPlayer.
package net.minecraft.client.player;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class LocalPlayer extends Player {
    private static final Logger LOGGER = LogUtils.getLogger();
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientPacketListener connection) {
        super(connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** actionBar: the line above the hotbar for a few seconds; otherwise chat. Both are logged. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(message, false);
            LOGGER.info("[ACTION BAR] {}", message.getString());
        } else {
            // Only logged; the game's LocalPlayer adds the message to the chat window.
            LOGGER.info("[CHAT] {}", message.getString());
        }
    }
}
