// Stand-in for Minecraft 1.20.1's AbstractTexture.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** Keeps the uploaded pixels as a Java2D picture, which GuiGraphics draws from. */
public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;
    protected BufferedImage picture;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public boolean isBlur() {
        return blur;
    }

    public BufferedImage getPicture() {
        return picture;
    }

    public void releaseId() {
        picture = null;
    }

    @Override
    public void close() {
        releaseId();
    }
}
