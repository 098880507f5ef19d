/*
 * Mod entry point whose constructor wires networking, then the logout hook, then, on the client
 * only, the client event bridges. Client hook classes are looked up by name, so they are loaded
 * only when the game runs on the client distribution.
 */
package com.LorsaFen.playerview;

import com.LorsaFen.playerview.network.PlayerViewNetwork;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(PlayerViewMod.MOD_ID)
public final class PlayerViewMod {
    public static final String MOD_ID = "playerview";
    public static final Logger LOGGER = LogUtils.getLogger();

    public PlayerViewMod() {
        PlayerViewNetwork.register();
        PlayerViewEventBridge.registerCommon();
        registerClientCompatibility();
    }

    /**
     * Only ServerPlayer entities are passed on to the network layer; any other entity on the event
     * is ignored.
     */
    public static void handlePlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerViewNetwork.playerLoggedOut(player);
        }
    }

    /**
     * This overload is the one chosen for the PlayerViewMod::handlePlayerLoggedOut reference
     * passed as Consumer<Object>, because the typed overload cannot accept an Object. It forwards
     * only real PlayerLoggedOutEvent instances.
     */
    public static void handlePlayerLoggedOut(Object event) {
        if (event instanceof PlayerEvent.PlayerLoggedOutEvent loggedOutEvent) {
            handlePlayerLoggedOut(loggedOutEvent);
        }
    }

    private static void registerClientCompatibility() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        // Each class must expose a static no-argument register(). If the first lookup fails, the
        // second is not attempted, and the failure is only logged.
        try {
            Class.forName("com.LorsaFen.playerview.client.PlayerViewClientEventBridge")
                    .getMethod("register")
                    .invoke(null);
            Class.forName("com.LorsaFen.playerview.client.PlayerViewGuiLayerEvents")
                    .getMethod("register")
                    .invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            LOGGER.warn("Could not register Bodycam client compatibility hooks", exception);
        }
    }
}
