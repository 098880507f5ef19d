// Stand-in for Minecraft 1.20.1's DynamicTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    /** Copies the image (ABGR) into the texture's picture (ARGB). */
    public void upload() {
        // No GL texture is created or filled, unlike the game's upload.
        if (pixels == null) {
            throw new IllegalStateException("Trying to upload disposed texture");
        }
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        if (picture == null || picture.getWidth() != width || picture.getHeight() != height) {
            picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        int[] target = ((DataBufferInt) picture.getRaster().getDataBuffer()).getData();
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                int abgr = pixels.getPixelRGBA(x, y);
                target[i] = (abgr & 0xFF00FF00) | (abgr >>> 16 & 0xFF) | (abgr & 0xFF) << 16;
            }
        }
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null) {
            this.pixels.close();
        }
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
