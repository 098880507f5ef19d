// Stand-in for Minecraft 1.20.1's ClientPacketListener.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkRegistry;

/** The client's end of the wire. Frames are read on a network thread; the game state they change is applied through the game thread. */
public class ClientPacketListener {
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final Executor gameThread;
    private volatile List<PlayerInfo> onlinePlayers = List.of();
    private volatile boolean leaving;

    private ClientPacketListener(Connection connection, GameProfile localGameProfile, Executor gameThread) {
        this.connection = connection;
        this.localGameProfile = localGameProfile;
        this.gameThread = gameThread;
    }

    /**
     * Logs in by name and blocks until the server accepts (IOException when it refuses). onDisconnect
     * runs through gameThread when the connection drops, but not after {@link #disconnect()}.
     */
    public static ClientPacketListener connect(String host, int port, String username, Executor gameThread, Runnable onDisconnect) throws IOException {
        // Logs in with one blocking exchange over this program's own socket frames; the game
        // connects through Netty and a separate handshake listener.
        Connection connection = Connection.open(host, port);
        try {
            connection.send(Connection.loginFrame(username));
            FriendlyByteBuf answer = connection.receive();
            int kind = answer.readVarInt();
            if (kind == Connection.LOGIN_REFUSED) {
                throw new IOException("Login refused: " + answer.readUtf());
            } else if (kind != Connection.LOGIN_OK) {
                throw new IOException("Unexpected answer to login: frame kind " + kind);
            }
            GameProfile profile = new GameProfile(answer.readUUID(), answer.readUtf());
            String mismatch = NetworkRegistry.findMismatch(answer, false);
            if (mismatch != null) {
                throw new IOException("Mismatched mod channel list: " + mismatch);
            }
            ClientPacketListener listener = new ClientPacketListener(connection, profile, gameThread);
            connection.startReading("Client IO " + username, listener::handle, () -> {
                if (!listener.leaving) {
                    gameThread.execute(onDisconnect);
                }
            });
            return listener;
        } catch (IOException | RuntimeException exception) {
            connection.disconnect();
            throw exception;
        }
    }

    /** Network thread. */
    private void handle(FriendlyByteBuf frame) {
        int kind = frame.readVarInt();
        if (kind == Connection.PLAYER_LIST) {
            List<PlayerInfo> players = new ArrayList<>();
            for (int count = frame.readVarInt(); count > 0; count--) {
                players.add(new PlayerInfo(new GameProfile(frame.readUUID(), frame.readUtf())));
            }
            // Each PLAYER_LIST frame replaces the whole list; the game adds, updates and removes
            // entries through separate player info packets.
            gameThread.execute(() -> onlinePlayers = List.copyOf(players));
        } else if (kind == Connection.PAYLOAD) {
            NetworkRegistry.dispatch(frame, null, gameThread);
        } else {
            throw new IllegalStateException("Unexpected frame kind " + kind);
        }
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    /** Everyone online, this player included, in join order. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    public Connection getConnection() {
        return connection;
    }

    public void disconnect() {
        leaving = true;
        connection.disconnect();
    }
}
