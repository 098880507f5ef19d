// Stand-in for Minecraft 1.20.1's MouseHandler.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Cursor positions are in window coordinates; screens get GUI-scaled ones. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onPress(long window, int button, int action, int modifiers) {
        Screen screen = minecraft.screen;
        boolean pressed = action == GLFW.GLFW_PRESS;
        if (screen == null) {
            // Only presses are counted; held state is not tracked as the game's KeyMapping.set
            // does.
            if (pressed) {
                KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(button));
            }
            return;
        }
        if (pressed) {
            activeButton = button;
            screen.mouseClicked(guiX(), guiY(), button);
        } else {
            activeButton = -1;
            screen.mouseReleased(guiX(), guiY(), button);
        }
    }

    public void onMove(long window, double x, double y) {
        Window w = minecraft.getWindow();
        double dragX = (x - xpos) * w.getGuiScaledWidth() / w.getScreenWidth();
        double dragY = (y - ypos) * w.getGuiScaledHeight() / w.getScreenHeight();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null && activeButton != -1) {
            screen.mouseDragged(guiX(), guiY(), activeButton, dragX, dragY);
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.screen;
        // The raw yOffset reaches the screen with no wheel-sensitivity scaling, and with no screen
        // open the scroll is dropped, unlike the game.
        if (screen != null && yOffset != 0) {
            screen.mouseScrolled(guiX(), guiY(), yOffset);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private double guiX() {
        Window w = minecraft.getWindow();
        return xpos * w.getGuiScaledWidth() / w.getScreenWidth();
    }

    private double guiY() {
        Window w = minecraft.getWindow();
        return ypos * w.getGuiScaledHeight() / w.getScreenHeight();
    }

    public void setup(long window) {
        GLFW.glfwSetMouseButtonCallback(window, (w, button, action, modifiers) -> minecraft.execute(() -> onPress(w, button, action, modifiers)));
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> minecraft.execute(() -> onMove(w, x, y)));
        GLFW.glfwSetScrollCallback(window, (w, x, y) -> minecraft.execute(() -> onScroll(w, x, y)));
    }
}
