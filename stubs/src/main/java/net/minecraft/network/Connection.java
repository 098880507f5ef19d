// Stand-in for Minecraft 1.20.1's Connection; here it is the stand-in's own wire: loopback TCP, length-prefixed frames.
package net.minecraft.network;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Consumer;

import net.minecraftforge.network.NetworkRegistry;

import org.slf4j.Logger;

/** Frame: int length, then a VarInt kind and its fields. Channel list: VarInt count, then (name, version) strings. */
public class Connection {
    /** Client: name, channel list. */
    public static final int LOGIN = 0;
    /** Server: UUID, name, channel list. */
    public static final int LOGIN_OK = 1;
    /** Server: reason; then it closes. */
    public static final int LOGIN_REFUSED = 2;
    /** Server, to everyone on each join and leave: count, then (UUID, name) for each player. */
    public static final int PLAYER_LIST = 3;
    /** Either side: channel name, then the channel's bytes to the end of the frame. */
    public static final int PAYLOAD = 4;
    public static final int MAX_FRAME = 2_097_152;
    /** Read timeout of an opened connection until startReading, so a login never waits forever. */
    private static final int OPEN_TIMEOUT_MS = 10_000;
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public static Connection open(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        socket.setSoTimeout(OPEN_TIMEOUT_MS);
        return new Connection(socket);
    }

    public static FriendlyByteBuf frame(int kind) {
        return new FriendlyByteBuf().writeVarInt(kind);
    }

    /** A LOGIN frame carrying this side's channels and their versions. */
    public static FriendlyByteBuf loginFrame(String name) {
        FriendlyByteBuf frame = frame(LOGIN).writeUtf(name);
        NetworkRegistry.writeChannels(frame);
        return frame;
    }

    /** Safe from any thread. A closed connection drops the frame; a failed write closes it. */
    public synchronized void send(FriendlyByteBuf frame) {
        if (socket.isClosed()) {
            return;
        }
        try {
            out.writeInt(frame.readableBytes());
            frame.copyTo(out);
            out.flush();
        } catch (IOException exception) {
            LOGGER.debug("Write failed, closing the connection", exception);
            disconnect();
        }
    }

    /** Blocks for the next frame, positioned at its kind. Only one thread may read. */
    public FriendlyByteBuf receive() throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("Bad frame length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new FriendlyByteBuf(bytes);
    }

    /**
     * Reads frames on a new daemon thread until the connection ends, then runs onClose there. A
     * handler that throws is logged and ends the connection.
     */
    public void startReading(String threadName, Consumer<FriendlyByteBuf> onFrame, Runnable onClose) {
        Thread thread = new Thread(() -> {
            try {
                socket.setSoTimeout(0);
                while (true) {
                    onFrame.accept(receive());
                }
            } catch (IOException exception) {
                LOGGER.debug("{} closed: {}", threadName, exception.toString());
            } catch (RuntimeException exception) {
                LOGGER.error("Error handling a frame on {}, disconnecting", threadName, exception);
            } finally {
                disconnect();
                onClose.run();
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public void disconnect() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already gone.
        }
    }
}
