// Stand-in for Minecraft 1.20.1's Screenshot.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import org.lwjgl.opengl.GL11;

public class Screenshot {
    private Screenshot() {
    }

    /** The target's pixels, top row first. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.getColorTextureId());
        image.downloadTexture(0, true);
        // The texture is unbound afterwards, unlike Minecraft, which leaves the colour texture
        // bound.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        image.flipY();
        return image;
    }
}
