// Stand-in for Minecraft 1.20.1's NativeImage.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final long size;
    // Address of the pixels, ABGR ints; named as at run time in production (the mod looks it up).
    private long f_84964_;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.size = (long) width * height * 4L;
        this.f_84964_ = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
        if (f_84964_ == 0L) {
            throw new IllegalStateException("Unable to allocate texture of size " + width + "x" + height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return MemoryUtil.memGetInt(offset(x, y));
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        MemoryUtil.memPutInt(offset(x, y), abgr);
    }

    /** Reads the bound GL_TEXTURE_2D (same size as this image) into the pixels. */
    public void downloadTexture(int level, boolean opaque) {
        checkAllocated();
        // Reads straight into the pixels, skipping the render-thread assertion and the
        // pack-alignment setup that Minecraft performs first.
        GL11.nglGetTexImage(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, f_84964_);
        if (opaque) {
            for (long i = 3; i < size; i += 4) {
                MemoryUtil.memPutByte(f_84964_ + i, (byte) 0xFF);
            }
        }
    }

    public void flipY() {
        checkAllocated();
        long row = width * 4L;
        long temp = MemoryUtil.nmemAlloc(row);
        try {
            for (int y = 0; y < height / 2; y++) {
                long top = f_84964_ + y * row;
                long bottom = f_84964_ + (height - 1 - y) * row;
                MemoryUtil.memCopy(top, temp, row);
                MemoryUtil.memCopy(bottom, top, row);
                MemoryUtil.memCopy(temp, bottom, row);
            }
        } finally {
            MemoryUtil.nmemFree(temp);
        }
    }

    @Override
    public synchronized void close() {
        if (f_84964_ != 0L) {
            MemoryUtil.nmemFree(f_84964_);
            f_84964_ = 0L;
        }
    }

    private long offset(int x, int y) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return f_84964_ + ((long) x + (long) y * width) * 4L;
    }

    private void checkAllocated() {
        if (f_84964_ == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }
}
