// Stand-in for Minecraft 1.20.1's RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

/**
 * The projection matrix here cannot be set or read, only backed up and restored.
 */
public final class RenderSystem {
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();

    private RenderSystem() {
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = new Matrix4f(projectionMatrix);
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = new Matrix4f(savedProjectionMatrix);
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }
}
