// Stand-in for Forge 47's PacketDistributor.
package net.minecraftforge.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** One player, read from the supplier when the packet is sent. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((player, frame) -> player.connection.send(frame));

    private final BiConsumer<T, FriendlyByteBuf> sender;

    private PacketDistributor(BiConsumer<T, FriendlyByteBuf> sender) {
        this.sender = sender;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(frame -> sender.accept(input.get(), frame));
    }

    public static class PacketTarget {
        private final Consumer<FriendlyByteBuf> packetSender;

        PacketTarget(Consumer<FriendlyByteBuf> packetSender) {
            this.packetSender = packetSender;
        }

        /** Sends a whole wire frame to the target. */
        public void send(FriendlyByteBuf frame) {
            packetSender.accept(frame);
        }
    }
}
