// Stand-in for Forge 47's NetworkEvent.
package net.minecraftforge.network;

import com.mojang.logging.LogUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;

public class NetworkEvent extends Event {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** What a message handler gets; it is called on the network thread. */
    public static class Context {
        private final ServerPlayer sender;
        private final Executor gameThread;
        private boolean packetHandled;

        public Context(ServerPlayer sender, Executor gameThread) {
            this.sender = sender;
            this.gameThread = gameThread;
        }

        /** Runs the work on the receiving side's game thread; a failure is logged. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            return CompletableFuture.runAsync(() -> {
                try {
                    runnable.run();
                } catch (RuntimeException | Error exception) {
                    LOGGER.error("Error running enqueued network work", exception);
                    throw exception;
                }
            }, gameThread);
        }

        /** The sending player on the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
