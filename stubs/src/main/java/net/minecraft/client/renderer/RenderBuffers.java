// Stand-in for Minecraft 1.20.1's RenderBuffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource;

    /**
     * The game's RenderBuffers also holds crumbling and outline buffers.
     */
    public RenderBuffers(RenderTarget mainTarget) {
        this.bufferSource = new MultiBufferSource.BufferSource(mainTarget);
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
