/*
 * Checks the sending side: when a peer watches the local player, the frames the game renders are
 * captured, encoded as JPEG and sent in chunks that the peer can join back into the picture. One
 * shared check runs twice, the second time with playerview.disablePbo set, so capture takes the
 * screenshot path instead of pixel buffers.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaFen.playerview.network.ServerFramePacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StreamOutTest {
    @AfterEach
    void clearProperty() {
        // Clearing the property after each test keeps it from reaching later tests, which share
        // one JVM and one game.
        System.clearProperty("playerview.disablePbo");
    }

    @Test
    void demandedFramesAreCapturedThroughPixelBuffersEncodedAndSentInChunks() throws Exception {
        streamsTheRenderedFrame();
    }

    @Test
    void theScreenshotPathCapturesTheSameFrame() throws Exception {
        System.setProperty("playerview.disablePbo", "true");
        streamsTheRenderedFrame();
    }

    /**
     * A watcher asks for Viewer at 640x360; the chunks it gets join into a JPEG of Viewer's world:
     * the sky on top, the darker ground at the bottom.
     */
    private static void streamsTheRenderedFrame() throws Exception {
        TestGame.fresh();
        // The reference colours come from the 854x480 window. Scaled by 0.75 to 640x360, window
        // points (60,60) and (60,440) become (45,45) and (45,330) in the frame.
        int[] sky = TestGame.pixel(60, 60);
        int[] ground = TestGame.pixel(60, 440);
        try (Peer watcher = Peer.join("Watcher")) {
            watcher.watch(TestGame.minecraft.player.getUUID(), 60, 640, 360, Set.of());
            TreeMap<Integer, byte[]> chunks = new TreeMap<>();
            int[] frameId = {-1};
            TestGame.waitFor("a whole frame", () -> {
                ServerFramePacket chunk;
                while ((chunk = watcher.frames.poll()) != null) {
                    // A chunk from another frame discards what was gathered, so parts of different
                    // frames never mix.
                    if (chunk.frameId() != frameId[0]) {
                        frameId[0] = chunk.frameId();
                        chunks.clear();
                    }
                    assertEquals(TestGame.minecraft.player.getUUID(), chunk.senderId());
                    chunks.put(chunk.chunkIndex(), chunk.data());
                    // Chunk indexes are TreeMap keys, so a repeated chunk does not raise the
                    // count, and the values come out in index order for joining.
                    if (chunks.size() == chunk.chunkCount()) {
                        return true;
                    }
                }
                return false;
            });
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            chunks.values().forEach(jpeg::writeBytes);
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
            assertEquals(640, frame.getWidth());
            assertEquals(360, frame.getHeight());
            assertClose(sky, frame.getRGB(45, 45));
            assertClose(ground, frame.getRGB(45, 330));
        }
    }

    private static void assertClose(int[] expected, int rgb) {
        // getRGB gives packed ARGB, so red is bits 16..23 and blue is the lowest byte.
        int[] actual = {(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
        for (int i = 0; i < 3; i++) {
            // A difference of up to 23 per channel allows for JPEG loss and scaling.
            assertTrue(Math.abs(expected[i] - actual[i]) < 24, "colour " + Arrays.toString(actual) + " near " + Arrays.toString(expected));
        }
    }
}
