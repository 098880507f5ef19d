/*
 * Registers client-side listeners through PlayerViewEventBridge by event class name: key mappings
 * on the mod bus, then client ticks and several render events on the Forge bus.
 * RenderGuiEvent$Post and the chat overlay event both feed the same clientRenderEvent handler.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewEventBridge;

public final class PlayerViewClientEventBridge {
    private PlayerViewClientEventBridge() {
    }

    public static void register() {
        PlayerViewEventBridge.registerModEvent(
                "net.minecraftforge.client.event.RegisterKeyMappingsEvent",
                PlayerViewKeys::registerKeys
        );
        PlayerViewEventBridge.registerForgeEvent(
                "net.minecraftforge.event.TickEvent$ClientTickEvent",
                PlayerViewClientEvents::clientTick
        );

        PlayerViewEventBridge.registerForgeEvent(
                "net.minecraftforge.client.event.RenderGuiEvent$Post",
                PlayerViewClientEvents::clientRenderEvent
        );

        PlayerViewEventBridge.registerForgeEvent(
                "net.minecraftforge.client.event.CustomizeGuiOverlayEvent$Chat",
                PlayerViewClientEvents::clientRenderEvent
        );

        // RenderHandEvent is registered only when RenderLevelStageEvent registration returns
        // false, for example when that class is absent, so at most one of these two events drives
        // clientRenderEvent.
        if (!PlayerViewEventBridge.registerForgeEvent(
                "net.minecraftforge.client.event.RenderLevelStageEvent",
                PlayerViewClientEvents::clientRenderEvent
        )) {
            PlayerViewEventBridge.registerForgeEvent(
                    "net.minecraftforge.client.event.RenderHandEvent",
                    PlayerViewClientEvents::clientRenderEvent
            );
        }
    }
}
