// Stand-in for Minecraft 1.20.1's TextureManager.
package net.minecraft.client.renderer.texture;

import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** A location not registered is loaded from assets/<namespace>/<path> on the class path. */
    public AbstractTexture getTexture(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = load(location);
            byPath.put(location, texture);
        }
        return texture;
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }

    private static AbstractTexture load(ResourceLocation location) {
        // Reads only from the class path, not through resource packs as the game's manager does.
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        BufferedImage image = null;
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            BufferedImage read = in == null ? null : ImageIO.read(in);
            if (read != null) {
                image = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
                image.createGraphics().drawImage(read, 0, 0, null);
            }
        } catch (Exception exception) {
            LOGGER.warn("Failed to load texture: {}", location, exception);
        }
        if (image == null) {
            LOGGER.warn("Missing texture {}, using the missing-texture pattern", location);
            // Each unreadable location gets its own 16x16 picture; the game shares one missing
            // texture.
            image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    image.setRGB(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
                }
            }
        }
        BufferedImage loaded = image;
        return new AbstractTexture() {
            {
                picture = loaded;
            }
        };
    }
}
