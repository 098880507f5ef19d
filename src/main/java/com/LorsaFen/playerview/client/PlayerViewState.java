package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.network.ClientViewPacket;
import com.LorsaFen.playerview.network.PlayerViewNetwork;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Whether the camera is on and whom it watches. Touched only on the game thread; the server learns
 * of changes through syncCurrentTarget.
 */
public final class PlayerViewState {
    private static boolean enabled;
    private static UUID targetId;
    /**
     * Whether a view was sent since reset(), and the watched target it named.
     */
    private static boolean sent;
    private static UUID sentTargetId;

    private PlayerViewState() {
    }

    /**
     * Turns the view off, clears the target and forgets what was sent.
     */
    public static void reset() {
        enabled = false;
        targetId = null;
        sent = false;
        sentTargetId = null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static UUID getTargetId() {
        return targetId;
    }

    /**
     * The target's name from the connection's player list, or null.
     */
    public static String getTargetName(Minecraft minecraft) {
        if (targetId == null || minecraft.getConnection() == null) {
            return null;
        }
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            if (targetId.equals(info.getProfile().getId())) {
                return info.getProfile().getName();
            }
        }
        return null;
    }

    /**
     * The target is picked and the server told by ensureTarget, which runs after the keys each tick.
     */
    public static void toggle(Minecraft minecraft) {
        enabled = !enabled;
    }

    /**
     * Moves through the candidates in the access screen's order. With no target, +1 picks the first
     * and -1 the last; without wrap the ends hold.
     */
    public static void selectRelative(Minecraft minecraft, int step, boolean wrap) {
        List<UUID> candidates = candidateIds();
        if (candidates.isEmpty()) {
            return;
        }
        int current = candidates.indexOf(targetId);
        int next;
        if (current < 0) {
            next = step > 0 ? 0 : candidates.size() - 1;
        } else if (wrap) {
            next = Math.floorMod(current + step, candidates.size());
        } else {
            next = Math.max(0, Math.min(candidates.size() - 1, current + step));
        }
        targetId = candidates.get(next);
    }

    /**
     * While the view is on, a target that left is replaced by the first candidate, or none. The
     * server is told when nothing was sent yet or the watched target changed.
     */
    public static void ensureTarget(Minecraft minecraft) {
        if (enabled) {
            List<UUID> candidates = candidateIds();
            if (!candidates.contains(targetId)) {
                targetId = candidates.isEmpty() ? null : candidates.get(0);
            }
        }
        if (!sent || !Objects.equals(watchedTargetId(), sentTargetId)) {
            syncCurrentTarget(minecraft);
        }
    }

    /**
     * Sends the watched target (none while off), the stream settings and the blocked viewers.
     * Without a connection nothing is sent or remembered.
     */
    public static void syncCurrentTarget(Minecraft minecraft) {
        if (minecraft.getConnection() == null) {
            return;
        }
        PlayerViewClientConfig config = PlayerViewClientConfig.get();
        UUID watched = watchedTargetId();
        PlayerViewNetwork.sendToServer(new ClientViewPacket(watched, config.streamFps, config.streamWidth, config.streamHeight, Set.copyOf(config.blockedViewers)));
        sent = true;
        sentTargetId = watched;
    }

    private static UUID watchedTargetId() {
        return enabled ? targetId : null;
    }

    private static List<UUID> candidateIds() {
        return PlayerViewAccessScreen.onlinePlayers().stream().map(PlayerViewAccessScreen.PlayerEntry::id).toList();
    }
}
