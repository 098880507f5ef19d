package com.LorsaFen.playerview.network;

import com.LorsaFen.playerview.PlayerViewResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one channel and the server's relay. Server state is read and written only on the
 * server thread: the packet handlers enqueue their work there, and logouts arrive there.
 */
public final class PlayerViewNetwork {
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Each viewer's last view request.
     */
    private static final Map<UUID, ClientViewPacket> VIEWS = new HashMap<>();
    /**
     * Each player's blocked viewers, from that player's last view request.
     */
    private static final Map<UUID, Set<UUID>> BLOCKED = new HashMap<>();
    /**
     * The demand last sent to each target that has one; a target missing here has none.
     */
    private static final Map<UUID, Demand> DEMANDS = new HashMap<>();

    private static SimpleChannel channel;

    private PlayerViewNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel((ResourceLocation) PlayerViewResource.location("main"),
                () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
        channel.registerMessage(0, ClientFramePacket.class, ClientFramePacket::encode, ClientFramePacket::decode, ClientFramePacket::handle);
        channel.registerMessage(1, ServerFramePacket.class, ServerFramePacket::encode, ServerFramePacket::decode, ServerFramePacket::handle);
        channel.registerMessage(2, ClientViewPacket.class, ClientViewPacket::encode, ClientViewPacket::decode, ClientViewPacket::handle);
        channel.registerMessage(3, ServerDemandPacket.class, ServerDemandPacket::encode, ServerDemandPacket::decode, ServerDemandPacket::handle);
    }

    public static <M> void sendToServer(M packet) {
        channel.sendToServer(packet);
    }

    /**
     * Drops the player's view and blocked set, and re-evaluates the target it watched.
     */
    public static void playerLoggedOut(ServerPlayer player) {
        UUID playerId = player.getUUID();
        ClientViewPacket view = VIEWS.remove(playerId);
        BLOCKED.remove(playerId);
        DEMANDS.remove(playerId);
        if (view != null && view.targetId() != null) {
            updateDemand(player.getServer(), view.targetId());
        }
    }

    /**
     * A chunk from the sender goes to every viewer whose target it is and whom it has not blocked.
     */
    static void relayFrame(ServerPlayer sender, ClientFramePacket packet) {
        byte[] data = Arrays.copyOfRange(packet.data(), packet.offset(), packet.offset() + packet.length());
        ServerFramePacket relay = new ServerFramePacket(sender.getUUID(), packet.frameId(), packet.chunkIndex(), packet.chunkCount(), data);
        for (UUID viewerId : viewersOf(sender.getUUID())) {
            send(sender.getServer(), viewerId, relay);
        }
    }

    /**
     * The old target, the new target and the sender itself are re-evaluated, since the sender's
     * blocked set may have changed too.
     */
    static void updateView(ServerPlayer sender, ClientViewPacket packet) {
        UUID senderId = sender.getUUID();
        ClientViewPacket previous = VIEWS.put(senderId, packet);
        BLOCKED.put(senderId, Set.copyOf(packet.blockedViewers()));
        if (previous != null && previous.targetId() != null) {
            updateDemand(sender.getServer(), previous.targetId());
        }
        if (packet.targetId() != null) {
            updateDemand(sender.getServer(), packet.targetId());
        }
        updateDemand(sender.getServer(), senderId);
    }

    /**
     * The demand asks for the highest fps and the largest size among the target's viewers. It is
     * sent only when it changes; restart is set when it was off before.
     */
    private static void updateDemand(MinecraftServer server, UUID targetId) {
        Demand demand = null;
        for (UUID viewerId : viewersOf(targetId)) {
            ClientViewPacket view = VIEWS.get(viewerId);
            demand = demand == null
                    ? new Demand(view.fps(), view.width(), view.height())
                    : new Demand(Math.max(demand.fps(), view.fps()), Math.max(demand.width(), view.width()), Math.max(demand.height(), view.height()));
        }
        Demand previous = demand == null ? DEMANDS.remove(targetId) : DEMANDS.put(targetId, demand);
        if (Objects.equals(previous, demand)) {
            return;
        }
        send(server, targetId, demand == null
                ? new ServerDemandPacket(false, false, 0, 0, 0)
                : new ServerDemandPacket(true, previous == null, demand.fps(), demand.width(), demand.height()));
    }

    private static List<UUID> viewersOf(UUID targetId) {
        Set<UUID> blocked = BLOCKED.getOrDefault(targetId, Set.of());
        List<UUID> viewers = new ArrayList<>();
        for (Map.Entry<UUID, ClientViewPacket> view : VIEWS.entrySet()) {
            if (targetId.equals(view.getValue().targetId()) && !blocked.contains(view.getKey())) {
                viewers.add(view.getKey());
            }
        }
        return viewers;
    }

    /**
     * A player who is not online gets nothing.
     */
    private static void send(MinecraftServer server, UUID playerId, Object packet) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    private record Demand(int fps, int width, int height) {
    }
}
