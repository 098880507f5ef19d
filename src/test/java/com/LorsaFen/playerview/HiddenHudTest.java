/*
 * With the HUD hidden by F1, the camera must still show frames: V turns the view on, Alpha first
 * receives a demand, and Alpha's one-chunk red JPEG must then appear at pixel 108,80.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HiddenHudTest {
    @Test
    void withTheHudHiddenTheCameraIsStillDrawn() throws Exception {
        TestGame.fresh();
        try (Peer target = Peer.join("Alpha")) {
            TestGame.press(GLFW.GLFW_KEY_V);
            assertTrue(target.demands.poll(5, TimeUnit.SECONDS).demanded());
            TestGame.press(GLFW.GLFW_KEY_F1);
            assertTrue(TestGame.minecraft.options.hideGui);
            target.sendFrame(1, TestGame.jpeg(0xFF0000, 320, 180), 1);
            TestGame.waitFor("the red frame with the HUD hidden", () -> ReceiveTest.isRed(TestGame.pixel(108, 80)));
        }
    }
}
