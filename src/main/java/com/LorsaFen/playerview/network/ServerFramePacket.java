package com.LorsaFen.playerview.network;

import com.LorsaFen.playerview.client.FrameStreamClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * One chunk of a watched player's frame, server to client.
 */
public record ServerFramePacket(UUID senderId, int frameId, int chunkIndex, int chunkCount, byte[] data) {
    public static void encode(ServerFramePacket packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.senderId);
        buffer.writeVarInt(packet.frameId);
        buffer.writeVarInt(packet.chunkIndex);
        buffer.writeVarInt(packet.chunkCount);
        buffer.writeByteArray(packet.data);
    }

    public static ServerFramePacket decode(FriendlyByteBuf buffer) {
        return new ServerFramePacket(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readByteArray(ClientFramePacket.MAX_CHUNK_BYTES));
    }

    /**
     * Runs only on a client and never on the server side, so a server never loads the client
     * classes. receive is thread-safe, so the chunk is handed over on the network thread.
     */
    public static void handle(ServerFramePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (FMLEnvironment.dist == Dist.CLIENT && context.getSender() == null) {
            FrameStreamClient.receive(packet.senderId, packet.frameId, packet.chunkIndex, packet.chunkCount, packet.data);
        }
        context.setPacketHandled(true);
    }
}
