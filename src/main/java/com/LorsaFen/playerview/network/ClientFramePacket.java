package com.LorsaFen.playerview.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * One chunk of an encoded frame, client to server. Only length bytes from offset are written, so
 * the sender can pass its whole JPEG buffer without copying each chunk out.
 */
public record ClientFramePacket(int frameId, int chunkIndex, int chunkCount, byte[] data, int offset, int length) {
    /**
     * Matches the client's chunk size; a longer chunk fails to decode.
     */
    public static final int MAX_CHUNK_BYTES = 24_576;

    public static void encode(ClientFramePacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.frameId);
        buffer.writeVarInt(packet.chunkIndex);
        buffer.writeVarInt(packet.chunkCount);
        // Same layout as writeByteArray: a length prefix, then the bytes.
        buffer.writeVarInt(packet.length);
        buffer.writeBytes(packet.data, packet.offset, packet.length);
    }

    public static ClientFramePacket decode(FriendlyByteBuf buffer) {
        int frameId = buffer.readVarInt();
        int chunkIndex = buffer.readVarInt();
        int chunkCount = buffer.readVarInt();
        byte[] data = buffer.readByteArray(MAX_CHUNK_BYTES);
        return new ClientFramePacket(frameId, chunkIndex, chunkCount, data, 0, data.length);
    }

    /**
     * Relayed on the server thread. A packet with no sender (one that reached a client) is ignored.
     */
    public static void handle(ClientFramePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            context.enqueueWork(() -> PlayerViewNetwork.relayFrame(sender, packet));
        }
        context.setPacketHandled(true);
    }
}
