// Stand-in for Minecraft 1.20.1's dedicated server Main.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/** {@code --mod <class> [--port N]}: loads the mod, serves until killed. */
public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void main(String[] args) throws Exception {
        String modClass = null;
        int port = 25565;
        // Only --mod and --port are accepted here; the public server's other options, such as
        // --nogui, throw.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mod" -> modClass = args[++i];
                case "--port" -> port = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (modClass == null) {
            throw new IllegalArgumentException("Usage: --mod <class> [--port N]");
        }

        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        Class<?> mod = Class.forName(modClass);
        Mod annotation = mod.getAnnotation(Mod.class);
        LOGGER.info("Loading mod {}", annotation != null ? annotation.value() : modClass);
        mod.getDeclaredConstructor().newInstance();

        MinecraftServer server = MinecraftServer.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Server shutdown"));
        Thread.currentThread().join();
    }
}
