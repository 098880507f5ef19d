package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.LorsaFen.playerview.client.PlayerViewState;
import com.LorsaFen.playerview.network.ServerDemandPacket;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RelayTest {
    private static final ServerDemandPacket OFF = new ServerDemandPacket(false, false, 0, 0, 0);

    @Test
    void theTargetStreamsWhileWatchedAndItsChunksReachItsViewersButNotABlockedOne() throws Exception {
        TestGame.fresh();
        try (Peer target = Peer.join("Alpha"); Peer blocked = Peer.join("Zed")) {
            target.watch(null, 24, 1280, 720, Set.of(blocked.id));
            // The two peers' requests travel on separate connections; let the block arrive first.
            TestGame.sleep(300);
            blocked.watch(target.id, 24, 1280, 720, Set.of());

            // Viewer watches Alpha, the first player; the blocked watcher does not count.
            TestGame.press(GLFW.GLFW_KEY_V);
            assertEquals(target.id, PlayerViewState.getTargetId());
            assertEquals(new ServerDemandPacket(true, true, 24, 1280, 720), target.demands.poll(5, TimeUnit.SECONDS));

            // A second viewer raises the demand to the largest settings, without a restart.
            try (Peer second = Peer.join("Yan")) {
                second.watch(target.id, 60, 1920, 1080, Set.of());
                assertEquals(new ServerDemandPacket(true, false, 60, 1920, 1080), target.demands.poll(5, TimeUnit.SECONDS));

                target.sendFrame(1, TestGame.jpeg(0xFF0000, 64, 36), 2);
                assertEquals(0, second.frames.poll(5, TimeUnit.SECONDS).chunkIndex());
                assertEquals(1, second.frames.poll(5, TimeUnit.SECONDS).chunkIndex());
                assertNull(blocked.frames.poll(500, TimeUnit.MILLISECONDS));
            }
            // Yan logged out: back to Viewer's settings.
            assertEquals(new ServerDemandPacket(true, false, 24, 1280, 720), target.demands.poll(5, TimeUnit.SECONDS));

            // Viewer stops watching: the demand ends.
            TestGame.press(GLFW.GLFW_KEY_V);
            assertEquals(OFF, target.demands.poll(5, TimeUnit.SECONDS));

            // A viewer that logs out ends the demand too.
            try (Peer third = Peer.join("Yan")) {
                third.watch(target.id, 24, 1280, 720, Set.of());
                assertEquals(new ServerDemandPacket(true, true, 24, 1280, 720), target.demands.poll(5, TimeUnit.SECONDS));
            }
            assertEquals(OFF, target.demands.poll(5, TimeUnit.SECONDS));
        }
    }
}
