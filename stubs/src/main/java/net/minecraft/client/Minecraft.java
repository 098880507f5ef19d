// Stand-in for Minecraft 1.20.1's Minecraft.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

/** The client: window, main render target, GUI, connection; driven by runTick and renderFrame. */
public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font;
    public final GameRenderer gameRenderer;
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers;
    private final TextureManager textureManager = new TextureManager();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private volatile ClientPacketListener connection;
    private long lastTickNanos = Util.getNanos();

    /** Must be called on the thread that will run ticks and frames (it owns the GL context). */
    public Minecraft(File gameDirectory, int width, int height, boolean visible) {
        System.setProperty("java.awt.headless", "true");
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        this.window = new Window(width, height, "Minecraft* 1.20.1", visible);
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        this.renderBuffers = new RenderBuffers(mainRenderTarget);
        this.font = new Font();
        this.gameRenderer = new GameRenderer(this);
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        keyboardHandler.setup(window.getWindow());
        mouseHandler.setup(window.getWindow());
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread; from other threads it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingRunnables.add(task);
        }
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        // A null screen stays null here, while the game opens the title screen when no level is
        // loaded; no Forge screen opening or closing events are posted either.
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void connectToServer(String host, int port, String username) throws IOException {
        disconnect();
        ClientPacketListener[] opened = new ClientPacketListener[1];
        opened[0] = ClientPacketListener.connect(host, port, username, this::execute, () -> {
            if (opened[0] != null && connection == opened[0]) {
                LOGGER.info("Lost connection to {}:{}", host, port);
                clearLevel();
            }
        });
        connection = opened[0];
        level = new ClientLevel();
        player = new LocalPlayer(this, opened[0]);
        window.setTitle("Minecraft* 1.20.1 - " + player.getGameProfile().getName());
        LOGGER.info("Connected to {}:{} as {}", host, port, player.getGameProfile().getName());
    }

    public void disconnect() {
        ClientPacketListener old = connection;
        clearLevel();
        if (old != null) {
            old.disconnect();
            LOGGER.info("Disconnected");
        }
    }

    private void clearLevel() {
        connection = null;
        level = null;
        player = null;
    }

    /** One client tick: ClientTickEvent START, HUD and screen ticks, the world clock, END, then queued tasks. */
    public void runTick() {
        // Each call is one tick whatever the elapsed time; the game's loop paces ticks with a 50
        // ms timer and runs queued tasks before ticking, not after.
        lastTickNanos = Util.getNanos();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        gui.tick();
        if (screen != null) {
            screen.tick();
        }
        if (level != null) {
            level.tick(() -> true);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task on Client", exception);
            }
        }
    }

    /** Renders one frame into the main target, copies it to the window and shows it. */
    public void renderFrame() {
        float partialTick = Math.min(1.0F, (Util.getNanos() - lastTickNanos) / 50_000_000.0F);
        mainRenderTarget.bindWrite(true);
        gameRenderer.render(partialTick, Util.getNanos(), true);
        mainRenderTarget.blitToScreen(window.getWidth(), window.getHeight());
        window.updateDisplay();
    }

    public void close() {
        disconnect();
        setScreen(null);
        textureManager.close();
        mainRenderTarget.destroyBuffers();
        window.close();
    }
}
