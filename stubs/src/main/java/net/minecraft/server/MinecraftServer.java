// Stand-in for Minecraft 1.20.1's MinecraftServer.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.network.NetworkRegistry;

import org.slf4j.Logger;

/** Logins, leaves and enqueued handler work run on one "Server thread"; each connection has its own reader thread. */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ServerSocket serverSocket;
    private final PlayerList playerList = new PlayerList();
    private volatile Thread serverThread;
    private final ExecutorService tasks = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        thread.setDaemon(true);
        serverThread = thread;
        return thread;
    });

    private MinecraftServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** Listens on loopback (port 0 picks a free port) until stop(). */
    public static MinecraftServer start(int port) throws IOException {
        // Binds only the loopback address; the public server binds the address set in
        // server.properties, or all interfaces when that is empty.
        MinecraftServer server = new MinecraftServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(server::acceptConnections, "Server connection acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("Server listening on 127.0.0.1:{}", server.getPort());
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task on the server thread; a task that throws is logged. Dropped once stopped. */
    @Override
    public void execute(Runnable task) {
        try {
            tasks.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException exception) {
                    LOGGER.error("Error executing task on Server thread", exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            LOGGER.debug("Server stopped, task dropped");
        }
    }

    /** Closes the port, disconnects every player (posting their logouts), then ends the server thread. */
    public void stop() {
        if (tasks.isShutdown()) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // Closing anyway.
        }
        Runnable disconnectAll = () -> {
            for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
                player.connection.disconnect();
                playerList.remove(player);
            }
        };
        try {
            if (isSameThread()) {
                disconnectAll.run();
            } else {
                CompletableFuture.runAsync(disconnectAll, tasks).join();
            }
        } finally {
            tasks.shutdown();
        }
    }

    private void acceptConnections() {
        int count = 0;
        while (!serverSocket.isClosed()) {
            try {
                Session session = new Session(new Connection(serverSocket.accept()));
                session.connection.startReading("Server IO #" + ++count, session::onFrame, () -> execute(session::onClosed));
            } catch (IOException exception) {
                if (!serverSocket.isClosed()) {
                    LOGGER.warn("Could not accept a connection", exception);
                }
            }
        }
    }

    private final class Session {
        private final Connection connection;
        private volatile ServerPlayer player;
        private boolean loginReceived;

        private Session(Connection connection) {
            this.connection = connection;
        }

        /** Network thread: the first frame must be the login, the rest payloads. */
        private void onFrame(FriendlyByteBuf frame) {
            int kind = frame.readVarInt();
            ServerPlayer sender = player;
            if (kind == Connection.LOGIN && !loginReceived) {
                loginReceived = true;
                String name = frame.readUtf(16);
                String mismatch = NetworkRegistry.findMismatch(frame, true);
                execute(() -> login(name, mismatch));
            } else if (kind == Connection.PAYLOAD && sender != null) {
                NetworkRegistry.dispatch(frame, sender, MinecraftServer.this);
            } else {
                throw new IllegalStateException("Unexpected frame kind " + kind + (sender == null ? " before login" : ""));
            }
        }

        /** Server thread. A name already online is refused. */
        private void login(String name, String mismatch) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // A second login under a name already online is refused here; the public server
            // instead disconnects the player already online and lets the new one in.
            String refusal = mismatch != null ? "Mismatched mod channel list: " + mismatch
                    : playerList.getPlayer(id) != null ? "A player named " + name + " is already online" : null;
            if (refusal != null) {
                LOGGER.info("Refused login of {}: {}", name, refusal);
                connection.send(Connection.frame(Connection.LOGIN_REFUSED).writeUtf(refusal));
                connection.disconnect();
                return;
            }
            player = new ServerPlayer(MinecraftServer.this, new GameProfile(id, name));
            playerList.placeNewPlayer(connection, player);
        }

        /** Server thread, after the connection ended. */
        private void onClosed() {
            ServerPlayer leaving = player;
            if (leaving != null && playerList.getPlayer(leaving.getUUID()) == leaving) {
                playerList.remove(leaving);
            }
        }
    }
}
