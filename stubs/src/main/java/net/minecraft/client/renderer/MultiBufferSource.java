// Stand-in for Minecraft 1.20.1's MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public interface MultiBufferSource {
    /**
     * Collects what is drawn this frame in a Java2D picture of the target's size; endBatch puts
     * it into the target's colour texture, rows bottom-up as GL keeps them.
     */
    class BufferSource implements MultiBufferSource {
        private final RenderTarget target;
        private final BufferedImage picture;
        private final Graphics2D graphics;
        private final int[] flipped;

        public BufferSource(RenderTarget target) {
            this.target = target;
            this.picture = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
            this.graphics = picture.createGraphics();
            this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            this.flipped = new int[target.width * target.height];
        }

        public Graphics2D graphics() {
            return graphics;
        }

        /**
         * The game's endBatch draws buffered vertices per render type; this one uploads the whole
         * picture, replacing the target's colour texture.
         */
        public void endBatch() {
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = ((DataBufferInt) picture.getRaster().getDataBuffer()).getData();
            for (int y = 0; y < height; y++) {
                System.arraycopy(pixels, y * width, flipped, (height - 1 - y) * width, width);
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.getColorTextureId());
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, flipped);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
    }
}
