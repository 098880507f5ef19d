/*
 * Presses P twice and checks that each press flips fullscreenCamera, writes the new value to the
 * saved config file and shows an on or off message over the hotbar.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaFen.playerview.client.PlayerViewClientConfig;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class FullscreenKeyTest {
    @Test
    void fullscreenKeyFlipsSavesAndTellsThePlayer() throws Exception {
        Minecraft minecraft = TestGame.fresh();
        TestGame.press(GLFW.GLFW_KEY_P);
        assertTrue(PlayerViewClientConfig.get().fullscreenCamera);
        assertEquals("true", TestGame.savedConfig().getProperty("fullscreenCamera"));
        assertEquals("Full screen camera on", minecraft.gui.getOverlayMessageText());

        // The second press turns it back off, and both the file and the message follow.
        TestGame.press(GLFW.GLFW_KEY_P);
        assertEquals("false", TestGame.savedConfig().getProperty("fullscreenCamera"));
        assertEquals("Full screen camera off", minecraft.gui.getOverlayMessageText());
    }
}
