// Stand-in for Minecraft 1.20.1's Window.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

/** A GLFW window with a GL context; GUI scale is always 1. */
public final class Window implements AutoCloseable {
    private static int openWindows;
    private final long window;
    private final int width;
    private final int height;
    private final int screenWidth;
    private final int screenHeight;

    public Window(int width, int height, String title, boolean visible) {
        if (openWindows == 0) {
            GLFWErrorCallback.createPrint(System.err).set();
            if (!GLFW.glfwInit()) {
                throw new IllegalStateException("Unable to initialize GLFW (no display?)");
            }
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, visible ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        // Unlike the game's window, this one cannot be resized, so the sizes read below never
        // change.
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(width, height, title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) {
            if (openWindows == 0) {
                GLFW.glfwTerminate();
            }
            throw new IllegalStateException("Unable to create the GLFW window");
        }
        openWindows++;
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // Swap interval is fixed at 0, so frames never wait for vsync; the game sets it from the
        // vsync option.
        GLFW.glfwSwapInterval(0);
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(window, w, h);
        this.width = w[0];
        this.height = h[0];
        GLFW.glfwGetWindowSize(window, w, h);
        this.screenWidth = w[0];
        this.screenHeight = h[0];
    }

    public long getWindow() {
        return window;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

    public void setTitle(String title) {
        GLFW.glfwSetWindowTitle(window, title);
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(window);
    }

    /** Shows the frame and handles pending input events. */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    @Override
    public void close() {
        Callbacks.glfwFreeCallbacks(window);
        GLFW.glfwDestroyWindow(window);
        GL.setCapabilities(null);
        if (--openWindows == 0) {
            GLFW.glfwTerminate();
        }
    }
}
