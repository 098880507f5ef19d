package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.fail;

import com.LorsaFen.playerview.client.PlayerViewClientConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.lwjgl.glfw.GLFW;

/**
 * The game as the hosts start it, once per test run: a server on loopback, and the mod loaded as a
 * client into a hidden 854x480 window whose player is named Viewer.
 */
public final class TestGame {
    public static Minecraft minecraft;
    public static MinecraftServer server;

    private TestGame() {
    }

    /**
     * Joins the server afresh with default settings, so no state of an earlier test carries over:
     * the first tick outside the world resets the view and releases the stream.
     */
    public static Minecraft fresh() throws IOException {
        if (minecraft == null) {
            FMLEnvironment.dist = Dist.CLIENT;
            minecraft = new Minecraft(Files.createTempDirectory("playerview-test").toFile(), 854, 480, false);
            new PlayerViewMod();
            FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(minecraft.options));
            server = MinecraftServer.start(0);
        }
        minecraft.setScreen(null);
        minecraft.options.hideGui = false;
        minecraft.disconnect();
        tick();
        PlayerViewClientConfig.setAndSave(PlayerViewClientConfig.defaults());
        minecraft.connectToServer("127.0.0.1", server.getPort(), "Viewer");
        waitFor("the player list", () -> minecraft.getConnection().getOnlinePlayers().size() == server.getPlayerList().getPlayers().size());
        // The list may match before any tick: render once connected, so pixels are read from the world.
        tick();
        return minecraft;
    }

    public static void tick() {
        minecraft.runTick();
        minecraft.renderFrame();
    }

    /**
     * Ticks and renders until the condition holds, for at most 10 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            tick();
            sleep(5);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public static void press(int key) {
        long window = minecraft.getWindow().getWindow();
        minecraft.keyboardHandler.keyPress(window, key, 0, GLFW.GLFW_PRESS, 0);
        minecraft.keyboardHandler.keyPress(window, key, 0, GLFW.GLFW_RELEASE, 0);
        tick();
    }

    public static void type(String text) {
        text.codePoints().forEach(c -> minecraft.keyboardHandler.charTyped(minecraft.getWindow().getWindow(), c, 0));
    }

    public static void drag(double fromX, double fromY, double toX, double toY) {
        long window = minecraft.getWindow().getWindow();
        minecraft.mouseHandler.onMove(window, fromX, fromY);
        minecraft.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        minecraft.mouseHandler.onMove(window, toX, toY);
        minecraft.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        tick();
    }

    public static void click(double x, double y) {
        drag(x, y, x, y);
    }

    /**
     * Clicks the open screen's widget whose label reads text.
     */
    public static void click(String text) {
        AbstractWidget widget = minecraft.screen.children().stream()
                .filter(child -> child.getMessage().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("No widget " + text));
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    /**
     * The last rendered frame's pixel as {r, g, b}.
     */
    public static int[] pixel(int x, int y) {
        try (NativeImage image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
            int abgr = image.getPixelRGBA(x, y);
            return new int[]{abgr & 0xFF, (abgr >> 8) & 0xFF, (abgr >> 16) & 0xFF};
        }
    }

    /**
     * A JPEG of one colour.
     */
    public static byte[] jpeg(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", bytes);
        return bytes.toByteArray();
    }

    public static Properties savedConfig() throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(configFile())) {
            properties.load(input);
        }
        return properties;
    }

    public static Path configFile() {
        return minecraft.gameDirectory.toPath().resolve("config").resolve("playerview-client.properties");
    }
}
