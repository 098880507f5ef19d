package com.LorsaFen.playerview.network;

import com.LorsaFen.playerview.client.FrameStreamClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: whether anyone watches this player, and the stream settings to capture at.
 * restart is true when the demand was off before.
 */
public record ServerDemandPacket(boolean demanded, boolean restart, int fps, int width, int height) {
    public static void encode(ServerDemandPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.demanded);
        buffer.writeBoolean(packet.restart);
        buffer.writeVarInt(packet.fps);
        buffer.writeVarInt(packet.width);
        buffer.writeVarInt(packet.height);
    }

    public static ServerDemandPacket decode(FriendlyByteBuf buffer) {
        return new ServerDemandPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * Runs only on a client, on its game thread, where capture reads the demand.
     */
    public static void handle(ServerDemandPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (FMLEnvironment.dist == Dist.CLIENT && context.getSender() == null) {
            context.enqueueWork(() -> FrameStreamClient.setCaptureDemand(packet.demanded, packet.restart, packet.fps, packet.width, packet.height));
        }
        context.setPacketHandled(true);
    }
}
