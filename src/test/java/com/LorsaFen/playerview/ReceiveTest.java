/*
 * Tests the watching side: after V picks a joined peer, chunked JPEG frames are assembled and
 * drawn in the camera box, and stop being shown once frames stop arriving. The second test calls
 * FrameStreamClient.receive directly, so frame ids, chunk indexes and counts are set exactly.
 * Pixel (108,80) lies inside the box, which spans x 8..208 and y 8..120.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaFen.playerview.client.FrameStreamClient;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The camera box sits at 8,8 and is 200x112 for a 16:9 source.
 */
class ReceiveTest {
    @Test
    void chunksFromTheTargetAreShownInTheBoxWithTheNameBarUntilTheSignalIsLost() throws Exception {
        TestGame.fresh();
        try (Peer target = Peer.join("Alpha")) {
            TestGame.press(GLFW.GLFW_KEY_V);
            // The target must first be asked to stream; the frame is sent only after that demand
            // arrives.
            assertTrue(target.demands.poll(5, TimeUnit.SECONDS).demanded());
            target.sendFrame(1, TestGame.jpeg(0xFF0000, 320, 180), 3);
            TestGame.waitFor("the red frame", () -> isRed(TestGame.pixel(108, 80)));
            // The name bar darkens the frame's top edge.
            int[] bar = TestGame.pixel(130, 18);
            // Ten pixels below the box top, red must be dimmed to 61..139 rather than replaced,
            // with green kept under 40.
            assertTrue(bar[0] > 60 && bar[0] < 140 && bar[1] < 40, "name bar");

            long lost = System.currentTimeMillis() + 2_100;
            TestGame.waitFor("the signal timeout", () -> System.currentTimeMillis() > lost);
            // waitFor returns without ticking once its condition holds, so this tick renders a
            // frame from after the 2.1 s mark.
            TestGame.tick();
            int[] box = TestGame.pixel(108, 80);
            assertTrue(box[0] < 60, "no signal");
        }
    }

    /**
     * Stale chunks are dropped, a newer frame replaces a partial one, and chunks with a bad count
     * are ignored, so they cannot displace the frame being assembled. A frame larger than any
     * stream is dropped.
     */
    @Test
    void receiveDropsStaleAndBadChunksAndReplacesAPartialFrameWithANewerOne() throws Exception {
        TestGame.fresh();
        try (Peer target = Peer.join("Alpha")) {
            TestGame.press(GLFW.GLFW_KEY_V);
            UUID id = target.id;
            byte[] green = TestGame.jpeg(0x00FF00, 320, 180);
            byte[] red = TestGame.jpeg(0xFF0000, 320, 180);
            byte[] blue = TestGame.jpeg(0x0000FF, 320, 180);

            // Single-chunk frame 11 replaces half-built frame 10, whose later second half is then
            // stale and must not bring back green.
            FrameStreamClient.receive(id, 10, 0, 2, half(green, 0));
            FrameStreamClient.receive(id, 11, 0, 1, red);
            FrameStreamClient.receive(id, 10, 1, 2, half(green, 1));
            TestGame.waitFor("the newer red frame", () -> isRed(TestGame.pixel(108, 80)));

            // Whole frame 20 is older than partial frame 21, and counts 0 and 129 are rejected, so
            // none of them displaces 21 before its second half completes the blue frame.
            FrameStreamClient.receive(id, 21, 0, 2, half(blue, 0));
            FrameStreamClient.receive(id, 20, 0, 1, green);
            FrameStreamClient.receive(id, 22, 0, 0, green);
            FrameStreamClient.receive(id, 23, 0, 129, green);
            FrameStreamClient.receive(id, 21, 1, 2, half(blue, 1));
            TestGame.waitFor("the blue frame", () -> {
                int[] pixel = TestGame.pixel(108, 80);
                return pixel[2] > 200 && pixel[0] < 60 && pixel[1] < 60;
            });
            for (int i = 0; i < 5; i++) {
                TestGame.tick();
            }
            int[] pixel = TestGame.pixel(108, 80);
            assertTrue(pixel[2] > 200 && pixel[1] < 60, "no green frame shown");

            // A frame larger than the largest stream size, 1920x1080, is not decoded.
            FrameStreamClient.receive(id, 24, 0, 1, TestGame.jpeg(0xFF0000, 1921, 1080));
            // No event marks a dropped frame, so the test ticks for a fixed second and then
            // expects blue still shown.
            long decoded = System.currentTimeMillis() + 1_000;
            TestGame.waitFor("the larger frame's decode", () -> System.currentTimeMillis() > decoded);
            assertTrue(TestGame.pixel(108, 80)[2] > 200, "larger frame not shown");
        }
    }

    /**
     * Loose bounds absorb JPEG and scaling error.
     */
    static boolean isRed(int[] pixel) {
        return pixel[0] > 200 && pixel[1] < 60 && pixel[2] < 60;
    }

    private static byte[] half(byte[] data, int index) {
        // An odd length puts the extra byte in the second half: 7 bytes split as 0..3 and 3..7.
        int middle = data.length / 2;
        return index == 0 ? Arrays.copyOfRange(data, 0, middle) : Arrays.copyOfRange(data, middle, data.length);
    }
}
