/*
 * Draws GUI textures, registers, releases and builds dynamic textures, and flushes pending GUI
 * drawing, all through reflection so the same code runs against several shapes of the game's
 * rendering API. blit tries three draw signatures in a fixed order (legacy, render-type function,
 * render pipeline) and stops at the first one found, whether or not its call succeeds. Method and
 * pipeline lookups are kept in static fields after the first successful search. Failures are
 * logged once through the two warned flags rather than thrown, except texture registration and
 * texture creation, which throw IllegalStateException.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewMod;
import com.LorsaFen.playerview.PlayerViewResource;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;

final class PlayerViewRenderCompat {
    /**
     * Passed as the first argument of the render-type-function blit, which calls it with the
     * texture id; it looks up RenderType.guiTextured and invokes it with that id each time it is
     * applied.
     */
    private static final Function<Object, Object> GUI_TEXTURED = texture -> {
        try {
            Class<?> renderType = Class.forName("net.minecraft.client.renderer.RenderType");
            return renderType.getMethod("guiTextured", PlayerViewResource.identifierClass()).invoke(null, texture);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not create Bodycam GUI render type", e);
        }
    };
    /**
     * Lookup caches, one per draw variant; a null entry means not found yet, so a failed search is
     * repeated on the next call.
     */
    private static Method legacyBlit;
    private static Method modernBlit;
    private static Method pipelineBlit;
    private static Object guiTexturedPipeline;
    /**
     * Shared by warnBlitFailure and warnMissingBlit, so at most one draw-related warning is logged
     * for the whole session.
     */
    private static boolean warnedBlitFailure;
    private static boolean warnedFlushFailure;

    private PlayerViewRenderCompat() {
    }

    /**
     * The texture argument must be an instance of the identifier class from PlayerViewResource,
     * because all three signatures are matched on that type. If a variant is found but its call
     * throws, the later variants are not tried; the failure is logged and the method returns.
     */
    static void blit(GuiGraphics graphics, Object texture, int x, int y, int width, int height,
                     float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        try {
            Method oldBlit = legacyBlit();
            if (oldBlit != null) {
                oldBlit.invoke(graphics, texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight);
                return;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            warnBlitFailure("legacy", texture, e);
            return;
        }
        try {
            Method newBlit = modernBlit();
            if (newBlit != null) {
                newBlit.invoke(graphics, GUI_TEXTURED, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
                return;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            warnBlitFailure("modern", texture, e);
            return;
        }
        // Both the pipeline blit method and the GUI_TEXTURED pipeline object must be present; if
        // either is missing the code falls through to the missing-method warning.
        try {
            Method newPipelineBlit = pipelineBlit();
            Object pipeline = guiTexturedPipeline();
            if (newPipelineBlit != null && pipeline != null) {
                newPipelineBlit.invoke(graphics, pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
                return;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            warnBlitFailure("pipeline", texture, e);
            return;
        }
        warnMissingBlit();
    }

    private static Method legacyBlit() {
        Method method = legacyBlit;
        if (method == null) {
            method = findGuiGraphicsMethod(
                    PlayerViewResource.identifierClass(),
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    float.class,
                    float.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class
            );
            legacyBlit = method;
        }
        return method;
    }

    private static Method modernBlit() {
        Method method = modernBlit;
        if (method == null) {
            method = findGuiGraphicsMethod(
                    Function.class,
                    PlayerViewResource.identifierClass(),
                    int.class,
                    int.class,
                    float.class,
                    float.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class
            );
            modernBlit = method;
        }
        return method;
    }

    private static Method pipelineBlit() {
        Method method = pipelineBlit;
        if (method == null) {
            // The RenderPipeline class may be absent. In that case the lookup yields null instead
            // of throwing, which sends blit on to the missing-method warning.
            try {
                method = findGuiGraphicsMethod(
                        Class.forName("com.mojang.blaze3d.pipeline.RenderPipeline"),
                        PlayerViewResource.identifierClass(),
                        int.class,
                        int.class,
                        float.class,
                        float.class,
                        int.class,
                        int.class,
                        int.class,
                        int.class,
                        int.class,
                        int.class
                );
            } catch (ClassNotFoundException ignored) {
                method = null;
            }
            pipelineBlit = method;
        }
        return method;
    }

    /**
     * Reads the static RenderPipelines.GUI_TEXTURED field. As with the method caches, a null
     * result is not kept, so an absent class or field is looked up again on each call.
     */
    private static Object guiTexturedPipeline() {
        Object pipeline = guiTexturedPipeline;
        if (pipeline == null) {
            try {
                pipeline = Class.forName("net.minecraft.client.renderer.RenderPipelines")
                        .getField("GUI_TEXTURED")
                        .get(null);
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException ignored) {
                pipeline = null;
            }
            guiTexturedPipeline = pipeline;
        }
        return pipeline;
    }

    /**
     * Matches public GuiGraphics methods, inherited ones included, on their exact parameter types
     * alone, not on name. It returns the first match in the order getMethods reports them, or null
     * if none matches.
     */
    private static Method findGuiGraphicsMethod(Class<?>... parameters) {
        for (Method method : GuiGraphics.class.getMethods()) {
            if (Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static void warnBlitFailure(String variant, Object texture, ReflectiveOperationException exception) {
        if (!warnedBlitFailure) {
            warnedBlitFailure = true;
            PlayerViewMod.LOGGER.warn("Could not draw {} Bodycam texture {}", variant, texture, exception);
        }
    }

    private static void warnMissingBlit() {
        if (!warnedBlitFailure) {
            warnedBlitFailure = true;
            PlayerViewMod.LOGGER.warn("Could not find a compatible Bodycam GuiGraphics texture draw method");
        }
    }

    /**
     * Picks the first public two-argument register method whose parameter types accept these
     * runtime objects. Because the check uses isInstance, a null textureId matches no method and
     * ends in the "could not find" exception.
     */
    static void registerTexture(Object textureManager, Object textureId, DynamicTexture texture) {
        for (Method method : textureManager.getClass().getMethods()) {
            if ("register".equals(method.getName())
                    && method.getParameterCount() == 2
                    && method.getParameterTypes()[0].isInstance(textureId)
                    && method.getParameterTypes()[1].isInstance(texture)) {
                try {
                    method.invoke(textureManager, textureId, texture);
                    return;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Could not register Bodycam texture " + textureId, e);
                }
            }
        }
        throw new IllegalStateException("Could not find compatible texture register method for " + textureId);
    }

    /**
     * Unlike registerTexture, this does nothing when no matching release method exists. A failed
     * invocation is only logged, and only the first matching method is tried.
     */
    static void releaseTexture(Object textureManager, Object textureId) {
        for (Method method : textureManager.getClass().getMethods()) {
            if ("release".equals(method.getName())
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(textureId)) {
                try {
                    method.invoke(textureManager, textureId);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    PlayerViewMod.LOGGER.warn("Could not release Bodycam texture {}", textureId, e);
                }
                return;
            }
        }
    }

    /**
     * The one-argument constructor is tried first. Only its absence moves on to the (Supplier,
     * NativeImage) constructor, where the label is wrapped in a supplier. Any other reflective
     * failure on the first attempt throws at once.
     */
    static DynamicTexture dynamicTexture(String label, NativeImage image) {
        try {
            return DynamicTexture.class.getConstructor(NativeImage.class).newInstance(image);
        } catch (NoSuchMethodException ignored) {
            try {
                return DynamicTexture.class.getConstructor(Supplier.class, NativeImage.class)
                        .newInstance((Supplier<String>) () -> label, image);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create modern Bodycam dynamic texture", e);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create legacy Bodycam dynamic texture", e);
        }
    }

    /**
     * The result of the flush attempt is ignored here; only flushForCapture falls back to
     * rendering pending GUI state.
     */
    static void flush(GuiGraphics graphics) {
        flushGuiGraphics(graphics);
    }

    static void flushForCapture(GuiGraphics graphics) {
        if (!flushGuiGraphics(graphics)) {
            renderPendingGuiState();
        }
    }

    /**
     * Returns false only when GuiGraphics has no public flush method. A flush that exists but
     * throws still returns true, so flushForCapture does not also try the fallback renderer.
     */
    private static boolean flushGuiGraphics(GuiGraphics graphics) {
        try {
            GuiGraphics.class.getMethod("flush").invoke(graphics);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (IllegalAccessException | InvocationTargetException e) {
            PlayerViewMod.LOGGER.warn("Could not flush Bodycam GUI graphics", e);
            return true;
        }
    }

    /**
     * Used when GuiGraphics cannot flush. It reads the private guiRenderer and fogRenderer fields
     * from the game renderer, gets the fog buffer for FogMode.NONE, and passes that buffer to the
     * first public one-argument render method that accepts it. If no such method exists, the code
     * logs the "no compatible flush method" warning.
     */
    private static void renderPendingGuiState() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            Object gameRenderer = minecraft.gameRenderer;
            Object guiRenderer = declaredField(gameRenderer.getClass(), "guiRenderer").get(gameRenderer);
            Object fogRenderer = declaredField(gameRenderer.getClass(), "fogRenderer").get(gameRenderer);
            Class<?> fogModeClass = Class.forName("net.minecraft.client.renderer.fog.FogRenderer$FogMode");
            Object noneMode = fogModeClass.getField("NONE").get(null);
            Object fogBuffer = fogRenderer.getClass().getMethod("getBuffer", fogModeClass).invoke(fogRenderer, noneMode);
            for (Method method : guiRenderer.getClass().getMethods()) {
                if ("render".equals(method.getName())
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(fogBuffer)) {
                    method.invoke(guiRenderer, fogBuffer);
                    return;
                }
            }
            warnFlushFailure(null);
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            // The GUI renderer state classes or fields are absent in this version; nothing to render.
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnFlushFailure(e);
        }
    }

    /**
     * Walks from the given class up through its superclasses, so a field declared on a parent of
     * the runtime class is still found. It throws only after Object has been checked.
     */
    private static Field declaredField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * A null exception means the renderer was found but had no matching render method; otherwise
     * the exception is logged with it. Either way, only the first call logs.
     */
    private static void warnFlushFailure(Exception exception) {
        if (!warnedFlushFailure) {
            warnedFlushFailure = true;
            if (exception == null) {
                PlayerViewMod.LOGGER.warn("Could not find a compatible Bodycam GUI flush method");
            } else {
                PlayerViewMod.LOGGER.warn("Could not flush Bodycam GUI render state", exception);
            }
        }
    }
}
