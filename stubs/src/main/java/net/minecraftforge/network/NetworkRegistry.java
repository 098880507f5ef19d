// Stand-in for Forge 47's NetworkRegistry.
package net.minecraftforge.network;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

public class NetworkRegistry {
    /** The version reported for a channel the other side does not have. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, Instance> CHANNELS = new ConcurrentHashMap<>();

    private record Instance(SimpleChannel channel, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
    }

    /** A second channel of the same name replaces the first. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.put(name.toString(), new Instance(channel, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions));
        return channel;
    }

    /** Host side: this side's channel list, sent with the login and with its answer. */
    public static void writeChannels(FriendlyByteBuf buf) {
        Map<String, Instance> channels = Map.copyOf(CHANNELS);
        buf.writeVarInt(channels.size());
        channels.forEach((name, instance) -> buf.writeUtf(name).writeUtf(instance.version().get()));
    }

    /**
     * Host side: reads the other side's channel list and returns the first of this side's channels
     * that refuses the other side's version ("name (version)"), or null when all accept.
     */
    public static String findMismatch(FriendlyByteBuf buf, boolean fromClient) {
        Map<String, String> remote = new HashMap<>();
        for (int count = buf.readVarInt(); count > 0; count--) {
            remote.put(buf.readUtf(), buf.readUtf());
        }
        for (Map.Entry<String, Instance> entry : CHANNELS.entrySet()) {
            Instance instance = entry.getValue();
            String version = remote.getOrDefault(entry.getKey(), ABSENT);
            if (!(fromClient ? instance.serverAccepted() : instance.clientAccepted()).test(version)) {
                return entry.getKey() + " (" + version + ")";
            }
        }
        return null;
    }

    /**
     * Host side, on the network thread: hands a PAYLOAD frame (read past its kind) to its channel.
     * sender is null on a client; work the handlers enqueue runs on gameThread.
     */
    public static void dispatch(FriendlyByteBuf frame, ServerPlayer sender, Executor gameThread) {
        String name = frame.readUtf();
        Instance instance = CHANNELS.get(name);
        if (instance == null) {
            LOGGER.debug("Dropped a payload for unknown channel {}", name);
        } else {
            instance.channel().receive(frame, new NetworkEvent.Context(sender, gameThread));
        }
    }
}
