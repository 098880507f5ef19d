/*
 * Checks both starts of the mod. On a client it expects five key mappings, all in the playerview
 * category, and after V turns the view on a pixel that showed the bright world must show the dark
 * camera box. A dedicated server is run as its own JVM with class loading logged, and its startup
 * output must name the network class but no class from the client package.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaFen.playerview.client.PlayerViewState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ModStartTest {
    @Test
    void clientStartRegistersTheKeysAndTheTickAndRenderListeners() throws Exception {
        Minecraft minecraft = TestGame.fresh();
        assertEquals(5, minecraft.options.keyMappings.size());
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            assertEquals("key.categories.playerview", mapping.getCategory());
        }

        // The tick listener reads the V key; the HUD listener then draws the camera box (no signal
        // yet) over the bright world picture.
        int[] world = TestGame.pixel(100, 60);
        TestGame.press(GLFW.GLFW_KEY_V);
        assertTrue(PlayerViewState.isEnabled());
        int[] box = TestGame.pixel(100, 60);
        // Red, green and blue are summed: under 120 counts as the dark box, over 300 as the bright
        // world.
        assertTrue(box[0] + box[1] + box[2] < 120 && world[0] + world[1] + world[2] > 300, "camera box drawn over the world");
    }

    @Test
    void dedicatedServerStartLoadsNoClientClass() throws Exception {
        // -verbose:class makes the JVM print each class it loads, which the checks below search;
        // port 0 lets the system pick a free port.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-verbose:class", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.server.Main", "--mod", PlayerViewMod.class.getName(), "--port", "0")
                .redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Reading stops at the listening line, so only classes loaded during startup are
            // collected; a null line means the output ended before the server listened.
            while ((line = output.readLine()) != null && !line.contains("Server listening")) {
                lines.add(line);
            }
            assertTrue(line != null, "the server started");
        } finally {
            // Running in finally ends the server process even when the start check fails, and
            // waits at most ten seconds for it to exit.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
        assertTrue(lines.stream().anyMatch(line -> line.contains("com.LorsaFen.playerview.network.PlayerViewNetwork")));
        assertTrue(lines.stream().noneMatch(line -> line.contains("com.LorsaFen.playerview.client.")), "no client class loaded");
    }
}
