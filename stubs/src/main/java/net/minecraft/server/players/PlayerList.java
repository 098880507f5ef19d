// Stand-in for Minecraft 1.20.1's PlayerList.
package net.minecraft.server.players;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkRegistry;

import org.slf4j.Logger;

/** Changed only on the server thread; readable from any. */
public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Answers the login, adds the player and sends everyone the new list. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        player.connection = connection;
        FriendlyByteBuf answer = Connection.frame(Connection.LOGIN_OK).writeUUID(player.getUUID()).writeUtf(player.getGameProfile().getName());
        NetworkRegistry.writeChannels(answer);
        connection.send(answer);
        players.add(player);
        LOGGER.info("{} joined the game", player.getGameProfile().getName());
        broadcastPlayerList();
    }

    /** Posts the logout event, then removes the player and sends everyone the new list. */
    public void remove(ServerPlayer player) {
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        } finally {
            players.remove(player);
            LOGGER.info("{} left the game", player.getGameProfile().getName());
            broadcastPlayerList();
        }
    }

    /**
     * Sends every player the whole list on each change; the public class sends only the change, an
     * info update on join and an info-remove packet on leave.
     */
    private void broadcastPlayerList() {
        FriendlyByteBuf frame = Connection.frame(Connection.PLAYER_LIST).writeVarInt(players.size());
        for (ServerPlayer player : players) {
            frame.writeUUID(player.getUUID()).writeUtf(player.getGameProfile().getName());
        }
        for (ServerPlayer player : players) {
            player.connection.send(frame);
        }
    }
}
