/*
 * Acts as a second player's client over a raw Connection. join logs in, takes the UUID the server
 * assigns and starts a reader that decodes the mod's server packets into two queues. Sending
 * writes a payload frame naming the playerview:main channel and the message index that
 * PlayerViewNetwork.register gives (0 for a frame chunk, 2 for a view request), then the packet's
 * own encoding. close disconnects and waits until Viewer's player list drops the peer.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.LorsaFen.playerview.network.ClientFramePacket;
import com.LorsaFen.playerview.network.ClientViewPacket;
import com.LorsaFen.playerview.network.ServerDemandPacket;
import com.LorsaFen.playerview.network.ServerFramePacket;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Another player's client on the wire, speaking the mod's channel: it sends view requests and frame
 * chunks, and keeps the demands and frame chunks that the server sends it.
 */
public final class Peer implements AutoCloseable {
    public final UUID id;
    /**
     * Both queues are filled by the reader callback and polled by test code, possibly with a
     * timeout, as HiddenHudTest does.
     */
    public final BlockingQueue<ServerDemandPacket> demands = new LinkedBlockingQueue<>();
    public final BlockingQueue<ServerFramePacket> frames = new LinkedBlockingQueue<>();
    private final Connection connection;

    private Peer(Connection connection, UUID id) {
        this.connection = connection;
        this.id = id;
    }

    /**
     * Logs in and waits until Viewer's player list shows the new player.
     */
    public static Peer join(String name) throws IOException {
        Connection connection = Connection.open("127.0.0.1", TestGame.server.getPort());
        connection.send(Connection.loginFrame(name));
        FriendlyByteBuf answer = connection.receive();
        // The login answer must start with LOGIN_OK; the UUID that follows is the one the server
        // assigned to this peer.
        assertEquals(Connection.LOGIN_OK, answer.readVarInt());
        Peer peer = new Peer(connection, answer.readUUID());
        connection.startReading("Peer " + name, peer::receive, () -> {
        });
        // When join returns, Viewer's client already lists the peer, so it can be chosen as a
        // target at once.
        TestGame.waitFor(name + " in the player list", () -> TestGame.minecraft.getConnection().getOnlinePlayers().stream()
                .anyMatch(info -> info.getProfile().getId().equals(peer.id)));
        return peer;
    }

    private void receive(FriendlyByteBuf frame) {
        // Frames that are not payloads, or that belong to another channel, are skipped before the
        // index byte is read.
        if (frame.readVarInt() != Connection.PAYLOAD || !"playerview:main".equals(frame.readUtf())) {
            return;
        }
        int index = frame.readByte();
        // Index 1 is a frame chunk and 3 a demand, as registered; any other index is dropped.
        if (index == 1) {
            frames.add(ServerFramePacket.decode(frame));
        } else if (index == 3) {
            demands.add(ServerDemandPacket.decode(frame));
        }
    }

    public void watch(UUID targetId, int fps, int width, int height, Set<UUID> blockedViewers) {
        FriendlyByteBuf payload = payload(2);
        ClientViewPacket.encode(new ClientViewPacket(targetId, fps, width, height, blockedViewers), payload);
        connection.send(payload);
    }

    /**
     * Sends a whole encoded frame in chunkCount chunks.
     */
    public void sendFrame(int frameId, byte[] jpeg, int chunkCount) {
        // The size is rounded up so the chunks cover the whole frame: 10 bytes in 3 chunks gives a
        // size of 4 and chunks of 4, 4 and 2.
        int chunkSize = (jpeg.length + chunkCount - 1) / chunkCount;
        for (int index = 0; index < chunkCount; index++) {
            int offset = index * chunkSize;
            sendChunk(new ClientFramePacket(frameId, index, chunkCount, jpeg, offset, Math.min(chunkSize, jpeg.length - offset)));
        }
    }

    public void sendChunk(ClientFramePacket packet) {
        FriendlyByteBuf payload = payload(0);
        ClientFramePacket.encode(packet, payload);
        connection.send(payload);
    }

    private static FriendlyByteBuf payload(int index) {
        FriendlyByteBuf payload = Connection.frame(Connection.PAYLOAD).writeUtf("playerview:main");
        // One byte holds the message index, which receive reads back with readByte.
        payload.writeByte(index);
        return payload;
    }

    @Override
    public void close() {
        // Waiting for the player to leave lets the next test start without this peer still listed.
        connection.disconnect();
        TestGame.waitFor("the player to leave", () -> TestGame.minecraft.getConnection().getOnlinePlayers().stream()
                .noneMatch(info -> info.getProfile().getId().equals(id)));
    }
}
