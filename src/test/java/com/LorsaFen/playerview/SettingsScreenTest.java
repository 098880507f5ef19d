/*
 * Drives the settings screen that O opens as a user would, with clicks and typed text. It checks
 * that Done closes the screen and writes the edited values to the client properties file. It then
 * checks that Reset, on the screen reopened afterwards, puts the widgets back to their defaults.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaFen.playerview.client.PlayerViewOptionLine;
import com.LorsaFen.playerview.client.PlayerViewSettingsScreen;

import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SettingsScreenTest {
    @Test
    void doneSavesTheEditedSettingsAndResetRestoresTheDefaults() throws Exception {
        Minecraft minecraft = TestGame.fresh();
        TestGame.press(GLFW.GLFW_KEY_O);
        assertInstanceOf(PlayerViewSettingsScreen.class, minecraft.screen);

        TestGame.click("Visible");
        List<PlayerViewOptionLine> lines = optionLines(minecraft);
        // The last tick of the FPS line is 60, the first of the resolution line 360p.
        PlayerViewOptionLine fps = lines.get(0);
        // Clicking 12 px in from one end of a line and 22 px below its top hits the tick at that
        // end.
        TestGame.click(fps.getX() + fps.getWidth() - 12, fps.getY() + 22);
        PlayerViewOptionLine resolution = lines.get(1);
        TestGame.click(resolution.getX() + 12, resolution.getY() + 22);
        // The first text box among the screen's children is taken to be the no-signal text field.
        EditBox noSignal = (EditBox) minecraft.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        // Clicking focuses the box, so the typed characters go into it.
        TestGame.click(noSignal.getX() + 5, noSignal.getY() + 5);
        TestGame.type("Off air");
        TestGame.click("Done");

        assertEquals(null, minecraft.screen);
        Properties saved = TestGame.savedConfig();
        assertEquals("false", saved.getProperty("showName"));
        assertEquals("60", saved.getProperty("streamFps"));
        assertEquals("640", saved.getProperty("streamWidth"));
        assertEquals("360", saved.getProperty("streamHeight"));
        assertEquals("Off air", saved.getProperty("noSignalText"));

        TestGame.press(GLFW.GLFW_KEY_O);
        TestGame.click("Reset");
        // The widgets are looked up on the screen that this second O press opened, not reused from
        // the screen that Done closed.
        lines = optionLines(minecraft);
        // Indexes 2 and 3 are the ticks of the default fps and the default resolution.
        assertEquals(2, lines.get(0).selectedIndex());
        assertEquals(3, lines.get(1).selectedIndex());
        noSignal = (EditBox) minecraft.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        assertEquals("", noSignal.getValue());
        assertTrue(minecraft.screen.children().stream().anyMatch(widget -> widget.getMessage().getString().equals("Visible")));
    }

    private static List<PlayerViewOptionLine> optionLines(Minecraft minecraft) {
        // Keeps the order of the screen's children list, so index 0 is the first option line in
        // that list.
        return minecraft.screen.children().stream().filter(PlayerViewOptionLine.class::isInstance).map(PlayerViewOptionLine.class::cast).toList();
    }
}
