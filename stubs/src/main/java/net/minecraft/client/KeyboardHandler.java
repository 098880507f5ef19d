// Stand-in for Minecraft 1.20.1's KeyboardHandler.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** With a screen open the key goes to it; otherwise F1 flips hideGui and bound keys count clicks. */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            // Releases are dropped here; the game passes them to the screen's keyReleased.
            if (action != GLFW.GLFW_RELEASE) {
                screen.keyPressed(key, scancode, modifiers);
            }
            return;
        }
        // Only presses count; no held state is set or cleared, where the game calls KeyMapping.set
        // on press and release.
        if (action == GLFW.GLFW_PRESS) {
            if (key == GLFW.GLFW_KEY_F1) {
                minecraft.options.hideGui = !minecraft.options.hideGui;
            } else {
                KeyMapping.click(InputConstants.getKey(key, scancode));
            }
        }
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            for (char c : Character.toChars(codePoint)) {
                screen.charTyped(c, modifiers);
            }
        }
    }

    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, modifiers) -> minecraft.execute(() -> keyPress(w, key, scancode, action, modifiers)));
        GLFW.glfwSetCharModsCallback(window, (w, codePoint, modifiers) -> minecraft.execute(() -> charTyped(w, codePoint, modifiers)));
    }
}
