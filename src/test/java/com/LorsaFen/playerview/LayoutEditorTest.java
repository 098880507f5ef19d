/*
 * Drives the layout editor reached from the settings screen that O opens: it adds a text overlay,
 * types into it, drags the text and then the camera, and checks that Done returns to the settings
 * screen with the layout saved.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.LorsaFen.playerview.client.PlayerViewLayoutEditorScreen;
import com.LorsaFen.playerview.client.PlayerViewSettingsScreen;

import java.util.Properties;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LayoutEditorTest {
    @Test
    void addTypeAndDragATextAndTheCameraThenDoneSavesTheLayout() throws Exception {
        Minecraft minecraft = TestGame.fresh();
        TestGame.press(GLFW.GLFW_KEY_O);
        TestGame.click("Edit layout...");
        assertInstanceOf(PlayerViewLayoutEditorScreen.class, minecraft.screen);

        TestGame.click("Add text");
        // The text box sits at the bottom left; typing goes into the new overlay.
        TestGame.click(20, minecraft.screen.height - 18);
        TestGame.type("Hello");
        TestGame.tick();

        // The camera (200x112 at 8,8) holds the new text at offset 8,94.
        TestGame.drag(20, 104, 60, 124);
        TestGame.drag(150, 30, 250, 130);
        TestGame.click("Done");

        assertInstanceOf(PlayerViewSettingsScreen.class, minecraft.screen);
        Properties saved = TestGame.savedConfig();
        assertEquals("108", saved.getProperty("cameraX"));
        assertEquals("108", saved.getProperty("cameraY"));
        assertEquals("1", saved.getProperty("overlay.count"));
        assertEquals("Hello", saved.getProperty("overlay.0.text"));
        assertEquals("48", saved.getProperty("overlay.0.x"));
        assertEquals("114", saved.getProperty("overlay.0.y"));
    }
}
