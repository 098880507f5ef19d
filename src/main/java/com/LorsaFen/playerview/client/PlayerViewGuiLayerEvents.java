/*
 * Registers a handler for AddGuiOverlayLayersEvent through PlayerViewEventBridge, at most once. On
 * that event it adds a dynamic-proxy layer named camera_overlay above a HUD anchor layer. The
 * ForgeLayer interface is tried first and LayeredDraw$Layer second, and each proxy's render call
 * forwards its GuiGraphics to PlayerViewClientEvents.renderLayeredGuiOverlay.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewEventBridge;
import com.LorsaFen.playerview.PlayerViewMod;
import com.LorsaFen.playerview.PlayerViewResource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.gui.GuiGraphics;

public final class PlayerViewGuiLayerEvents {
    /**
     * Set only when the bridge reports success, so a failed registration lets a later register()
     * call try again.
     */
    private static boolean guiLayerRegistered;

    private PlayerViewGuiLayerEvents() {
    }

    public static void register() {
        if (guiLayerRegistered) {
            return;
        }
        if (PlayerViewEventBridge.registerModEvent("net.minecraftforge.client.event.AddGuiOverlayLayersEvent",
                PlayerViewGuiLayerEvents::addGuiOverlayLayers)) {
            guiLayerRegistered = true;
        }
    }

    /**
     * The layer is added by the first of the two attempts that succeeds. A warning is logged when
     * both fail or when getLayeredDraw is missing or throws.
     */
    private static void addGuiOverlayLayers(Object event) {
        try {
            Object layeredDraw = event.getClass().getMethod("getLayeredDraw").invoke(event);
            if (addForgeLayer(layeredDraw)) {
                return;
            }
            if (addLayeredDrawLayer(layeredDraw)) {
                return;
            }

            PlayerViewMod.LOGGER.warn("Could not add Bodycam GUI layer: no compatible layer API");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            PlayerViewMod.LOGGER.warn("Could not add Bodycam GUI layer", exception);
        }
    }

    /**
     * Classes, the anchor and the addAbove signature are all resolved by reflection, and any
     * missing piece returns false instead of throwing, so the caller can move on to the next layer
     * API.
     */
    private static boolean addForgeLayer(Object layeredDraw) {
        try {
            Class<?> resourceLocationClass = PlayerViewResource.identifierClass();
            Class<?> forgeLayeredDrawClass = Class.forName("net.minecraftforge.client.gui.overlay.ForgeLayeredDraw");
            Class<?> layerClass = Class.forName("net.minecraftforge.client.gui.overlay.ForgeLayer");

            Object anchorOverlay = anchorOverlay(forgeLayeredDrawClass);
            Object cameraOverlay = PlayerViewResource.location("camera_overlay");
            Object layer = Proxy.newProxyInstance(layerClass.getClassLoader(), new Class<?>[]{layerClass},
                    (proxy, method, args) -> invokeLayer(method, args));
            layeredDraw.getClass()
                    .getMethod("addAbove", resourceLocationClass, resourceLocationClass, layerClass)
                    .invoke(layeredDraw, cameraOverlay, anchorOverlay, layer);
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException exception) {
            return false;
        }
    }

    /**
     * Same steps as addForgeLayer, except the proxy implements LayeredDraw$Layer; the anchor
     * constants are still read from ForgeLayeredDraw.
     */
    private static boolean addLayeredDrawLayer(Object layeredDraw) {
        try {
            Class<?> resourceLocationClass = PlayerViewResource.identifierClass();
            Class<?> forgeLayeredDrawClass = Class.forName("net.minecraftforge.client.gui.overlay.ForgeLayeredDraw");
            Class<?> layerClass = Class.forName("net.minecraft.client.gui.LayeredDraw$Layer");

            Object anchorOverlay = anchorOverlay(forgeLayeredDrawClass);
            Object cameraOverlay = PlayerViewResource.location("camera_overlay");
            Object layer = Proxy.newProxyInstance(layerClass.getClassLoader(), new Class<?>[]{layerClass},
                    (proxy, method, args) -> invokeLayer(method, args));
            layeredDraw.getClass()
                    .getMethod("addAbove", resourceLocationClass, resourceLocationClass, layerClass)
                    .invoke(layeredDraw, cameraOverlay, anchorOverlay, layer);
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException
                | IllegalAccessException | InvocationTargetException exception) {
            return false;
        }
    }

    /**
     * Returns the first public static field that exists, checked in the order SUBTITLE_OVERLAY,
     * TAB_LIST, CHAT_OVERLAY. If none exists it throws, and both callers treat that as failure.
     */
    private static Object anchorOverlay(Class<?> forgeLayeredDrawClass) throws NoSuchFieldException, IllegalAccessException {
        String[] anchorNames = new String[]{"SUBTITLE_OVERLAY", "TAB_LIST", "CHAT_OVERLAY"};
        for (String fieldName : anchorNames) {
            try {
                return forgeLayeredDrawClass.getField(fieldName).get(null);
            } catch (NoSuchFieldException ignored) {
            }
        }

        throw new NoSuchFieldException("No supported vanilla HUD anchor layer");
    }

    /**
     * Only a render call whose first argument is a GuiGraphics reaches the overlay; the proxy
     * returns null for every method it receives.
     */
    private static Object invokeLayer(Method method, Object[] args) {
        if ("render".equals(method.getName())
                && args != null
                && args.length > 0
                && args[0] instanceof GuiGraphics graphics) {
            PlayerViewClientEvents.renderLayeredGuiOverlay(graphics);
        }
        return null;
    }
}
