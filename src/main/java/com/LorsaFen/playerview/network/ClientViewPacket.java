package com.LorsaFen.playerview.network;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: whom this player watches (null for nobody) and at what stream settings, and
 * which players may not watch this player.
 */
public record ClientViewPacket(UUID targetId, int fps, int width, int height, Set<UUID> blockedViewers) {
    public static void encode(ClientViewPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.targetId != null);
        if (packet.targetId != null) {
            buffer.writeUUID(packet.targetId);
        }
        buffer.writeVarInt(packet.fps);
        buffer.writeVarInt(packet.width);
        buffer.writeVarInt(packet.height);
        buffer.writeVarInt(packet.blockedViewers.size());
        for (UUID viewerId : packet.blockedViewers) {
            buffer.writeUUID(viewerId);
        }
    }

    public static ClientViewPacket decode(FriendlyByteBuf buffer) {
        UUID targetId = buffer.readBoolean() ? buffer.readUUID() : null;
        int fps = buffer.readVarInt();
        int width = buffer.readVarInt();
        int height = buffer.readVarInt();
        int count = buffer.readVarInt();
        Set<UUID> blockedViewers = new HashSet<>();
        for (int i = 0; i < count; i++) {
            blockedViewers.add(buffer.readUUID());
        }
        return new ClientViewPacket(targetId, fps, width, height, blockedViewers);
    }

    /**
     * Applied on the server thread. A packet with no sender (one that reached a client) is ignored.
     */
    public static void handle(ClientViewPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            context.enqueueWork(() -> PlayerViewNetwork.updateView(sender, packet));
        }
        context.setPacketHandled(true);
    }
}
