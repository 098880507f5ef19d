package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaFen.playerview.client.PlayerViewAccessScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class AccessScreenTest {
    @Test
    void blockingAListedPlayerSavesItAndStopsItsView() throws Exception {
        Minecraft minecraft = TestGame.fresh();
        try (Peer watcher = Peer.join("Watcher")) {
            watcher.watch(minecraft.player.getUUID(), 24, 640, 360, Set.of());
            TestGame.waitFor("Viewer's frames to reach the watcher", () -> !watcher.frames.isEmpty());

            // Nothing in this version opens the screen; it is opened directly.
            minecraft.setScreen(new PlayerViewAccessScreen(null));
            TestGame.click("Allowed");
            assertTrue(minecraft.screen.children().stream().anyMatch(widget -> widget.getMessage().getString().equals("Blocked")));
            TestGame.click("Done");

            assertEquals(watcher.id.toString(), TestGame.savedConfig().getProperty("blockedViewers"));
            // The server was told: Viewer's frames stop reaching the blocked watcher.
            long settled = System.currentTimeMillis() + 300;
            TestGame.waitFor("chunks in flight to arrive", () -> System.currentTimeMillis() > settled);
            watcher.frames.clear();
            long until = System.currentTimeMillis() + 1_000;
            TestGame.waitFor("a second of frames", () -> System.currentTimeMillis() > until);
            assertNull(watcher.frames.poll());
        }
    }

    /**
     * In a 320x240 screen the list ends at 200 and Done spans 164..264 x 212..232. The seventh
     * row, at 194, would end below the list with its button over Done's top edge.
     */
    @Test
    void rowsThatDoNotFitInTheListAreHiddenSoDoneStaysClickable() throws Exception {
        Minecraft minecraft = TestGame.fresh();
        List<Peer> peers = new ArrayList<>();
        try {
            for (int i = 1; i <= 7; i++) {
                peers.add(Peer.join("Player" + i));
            }
            minecraft.setScreen(new PlayerViewAccessScreen(null));
            minecraft.screen.init(minecraft, 320, 240);
            TestGame.click(200, 214);

            assertNull(minecraft.screen);
            assertEquals("", TestGame.savedConfig().getProperty("blockedViewers"));
        } finally {
            for (Peer peer : peers) {
                peer.close();
            }
        }
    }
}
