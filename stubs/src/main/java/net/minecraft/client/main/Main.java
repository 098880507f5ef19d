// Stand-in for Minecraft 1.20.1's client Main.
package net.minecraft.client.main;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Client host: --mod CLASS --username NAME [--server HOST] [--port N] [--gameDir DIR] [--width W --height H].
 * 20 ticks a second, a frame each loop (about 60 a second); closing the window disconnects and exits.
 */
public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 16_666_666L;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Expected an option at " + args[i]);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        String modClass = options.get("mod");
        String username = options.get("username");
        if (modClass == null || username == null) {
            System.err.println("Usage: --mod CLASS --username NAME [--server HOST] [--port N] [--gameDir DIR] [--width W --height H]");
            System.exit(2);
        }
        String host = options.getOrDefault("server", "127.0.0.1");
        int port = Integer.parseInt(options.getOrDefault("port", "25565"));

        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft minecraft = new Minecraft(new File(options.getOrDefault("gameDir", ".")),
                Integer.parseInt(options.getOrDefault("width", "854")), Integer.parseInt(options.getOrDefault("height", "480")), true);
        // The mod is built by reflection from --mod, and key mappings are posted once here; Forge
        // finds mods by scanning and posts its loading events itself.
        Class.forName(modClass).getDeclaredConstructor().newInstance();
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(minecraft.options));
        try {
            minecraft.connectToServer(host, port, username);
        } catch (IOException exception) {
            LOGGER.error("Could not connect to {}:{}", host, port, exception);
        }

        long nextTick = Util.getNanos();
        // The game keeps this tick and frame loop inside Minecraft.run, not in Main.
        while (!minecraft.getWindow().shouldClose()) {
            long frameStart = Util.getNanos();
            for (int i = 0; frameStart >= nextTick && i < 10; i++) {
                minecraft.runTick();
                nextTick += TICK_NANOS;
            }
            if (frameStart - nextTick > 1_000_000_000L) {
                nextTick = frameStart;
            }
            minecraft.renderFrame();
            long rest = FRAME_NANOS - (Util.getNanos() - frameStart);
            if (rest > 0) {
                Thread.sleep(rest / 1_000_000L, (int) (rest % 1_000_000L));
            }
        }
        LOGGER.info("Window closed, stopping");
        minecraft.close();
        System.exit(0);
    }
}
