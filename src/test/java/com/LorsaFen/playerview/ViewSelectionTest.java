/*
 * Checks choosing whom to watch: V starts watching the first other player and tells the server. ]
 * and [ then step forward and back through the other players with wrap-around, and V again stops
 * watching.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.LorsaFen.playerview.client.PlayerViewState;
import com.LorsaFen.playerview.network.ServerDemandPacket;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ViewSelectionTest {
    @Test
    void viewKeyWatchesTheFirstPlayerAndBracketsMoveThroughThePlayersWithWrap() throws Exception {
        TestGame.fresh();
        try (Peer bob = Peer.join("bob"); Peer alice = Peer.join("Alice")) {
            TestGame.press(GLFW.GLFW_KEY_V);
            assertTrue(PlayerViewState.isEnabled());
            // Alice comes first although bob joined first, so the order is not join order.
            assertEquals(alice.id, PlayerViewState.getTargetId());
            assertEquals("Alice", PlayerViewState.getTargetName(TestGame.minecraft));
            // The server was told: the watched player is asked to stream at the default settings.
            assertEquals(new ServerDemandPacket(true, true, 24, 1280, 720), alice.demands.poll(5, TimeUnit.SECONDS));

            TestGame.press(GLFW.GLFW_KEY_RIGHT_BRACKET);
            assertEquals(bob.id, PlayerViewState.getTargetId());
            // Alice's first demand was taken above, so this next one is the stop sent when the
            // view moved to bob.
            assertFalse(alice.demands.poll(5, TimeUnit.SECONDS).demanded());
            assertTrue(bob.demands.poll(5, TimeUnit.SECONDS).demanded());

            // With two players, ] from bob wraps to Alice, and [ from Alice wraps back to bob.
            TestGame.press(GLFW.GLFW_KEY_RIGHT_BRACKET);
            assertEquals(alice.id, PlayerViewState.getTargetId());
            TestGame.press(GLFW.GLFW_KEY_LEFT_BRACKET);
            assertEquals(bob.id, PlayerViewState.getTargetId());

            TestGame.press(GLFW.GLFW_KEY_V);
            assertFalse(PlayerViewState.isEnabled());
        }
    }
}
