// Stand-in for Minecraft 1.20.1's RenderTarget.
package com.mojang.blaze3d.pipeline;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** A GL framebuffer with an RGBA colour texture (rows bottom-up, as GL keeps them). */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /**
     * Unlike Minecraft, this stub does not check the size against the largest supported texture
     * size. It clears to opaque black instead of Minecraft's default transparent white, and gives
     * depth a renderbuffer where Minecraft attaches a depth texture.
     */
    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTextureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            depthBufferId = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthBufferId);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, width, height);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depthBufferId);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        GL11.glClearColor(0, 0, 0, 1);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (useDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        if (clearError) {
            GL11.glGetError();
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void destroyBuffers() {
        if (depthBufferId > -1) {
            GL30.glDeleteRenderbuffers(depthBufferId);
            depthBufferId = -1;
        }
        if (colorTextureId > -1) {
            GL11.glDeleteTextures(colorTextureId);
            colorTextureId = -1;
        }
        if (frameBufferId > -1) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(frameBufferId);
            frameBufferId = -1;
        }
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public void bindWrite(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) {
            GL11.glViewport(0, 0, viewWidth, viewHeight);
        }
    }

    /** Copies this target onto the window's framebuffer. */
    public void blitToScreen(int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        // This stub uses a plain framebuffer blit, where Minecraft draws a textured quad with its
        // blit shader.
        GL30.glBlitFramebuffer(0, 0, viewWidth, viewHeight, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
