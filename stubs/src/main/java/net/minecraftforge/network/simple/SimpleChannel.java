// Stand-in for Forge 47's SimpleChannel.
package net.minecraftforge.network.simple;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/** A payload is the message's index as one unsigned byte, then what its encoder writes. */
public class SimpleChannel {
    /** Vanilla's custom-payload size limits. */
    private static final int MAX_TO_SERVER = 32767;
    private static final int MAX_TO_CLIENT = 1048576;
    private static final Logger LOGGER = LogUtils.getLogger();

    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /**
     * This stub's registerMessage returns nothing, unlike Forge's, which returns a handler object
     * for the newly registered message.
     */
    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        Message<M> message = new Message<>(index, encoder, decoder, messageConsumer);
        byIndex.put(index, message);
        byType.put(messageType, message);
    }

    /** Encodes on the calling thread and sends over this client's connection; safe from any thread. */
    public <M> void sendToServer(M message) {
        Minecraft.getInstance().getConnection().getConnection().send(encode(message, MAX_TO_SERVER));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        target.send(encode(message, MAX_TO_CLIENT));
    }

    /** Host side, on the network thread: decodes the payload and calls its handler there. */
    public void receive(FriendlyByteBuf payload, NetworkEvent.Context context) {
        int index = payload.readByte() & 0xFF;
        Message<?> message = byIndex.get(index);
        if (message == null) {
            LOGGER.error("Received invalid discriminator byte {} on channel {}", index, name);
        } else {
            handle(message, payload, context);
        }
    }

    private static <M> void handle(Message<M> message, FriendlyByteBuf payload, NetworkEvent.Context context) {
        message.consumer().accept(message.decoder().apply(payload), () -> context);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message, int maxPayload) {
        Message<M> type = (Message<M>) byType.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf frame = Connection.frame(Connection.PAYLOAD).writeUtf(name.toString());
        int header = frame.readableBytes();
        frame.writeByte(type.index());
        type.encoder().accept(message, frame);
        if (frame.readableBytes() - header > maxPayload) {
            throw new IllegalArgumentException("Payload may not be larger than " + maxPayload + " bytes");
        }
        return frame;
    }
}
