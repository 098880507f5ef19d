/*
 * Drives the mod's per-tick input handling and its per-frame drawing and capture from client
 * events, which it tells apart by class name rather than by type. At the end of each client tick
 * it either resets all view state when there is no world or player, or drains queued key presses
 * into settings, toggle, fullscreen and selection actions before calling ensureTarget. The HUD
 * overlay comes from one of three paths: RenderGuiEvent$Post, a layered GUI layer, or the chat
 * overlay event, which is used only while neither of the others has been seen. The static flags
 * shared across calls record which paths have fired and whether a frame-pass capture exists. When
 * the GUI is hidden, it builds its own orthographic projection and model-view through reflection
 * and draws the stream itself.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewMod;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;

public final class PlayerViewClientEvents {
    /**
     * Set the first time a RenderGuiEvent$Post arrives and never cleared; from then on the
     * chat-overlay branch stops drawing, so the overlay is drawn once per frame instead of twice.
     */
    private static boolean renderGuiEventAvailable;
    /**
     * Set by renderLayeredGuiOverlay, only while PlayerViewState reports the view enabled; like
     * the flag above, once true it shuts off the chat-overlay fallback for the rest of the
     * session.
     */
    private static boolean layeredGuiOverlayAvailable;
    /**
     * Either this flag or the next one turns off the render-path fallback capture in
     * shouldUseRenderFallbackCapture.
     */
    private static boolean framePassCaptureRegistered;
    private static boolean framePassCaptureAvailable;

    private PlayerViewClientEvents() {
    }

    /**
     * Typed overload that forwards to the Object version, so one body serves both directly typed
     * listeners and listeners whose event class is only resolved by name.
     */
    public static void clientTick(TickEvent.ClientTickEvent event) {
        clientTick((Object) event);
    }

    /**
     * Only acts on the end of a tick. The key handlers run before ensureTarget so that a toggle or
     * a selection change made this tick is settled by the same tick.
     */
    public static void clientTick(Object event) {
        if (!isEndClientTick(event)) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Runs on every tick without a world or player, so leaving a world clears the selection
        // and releases the frame stream before anything else happens.
        if (minecraft.level == null || minecraft.player == null) {
            PlayerViewState.reset();
            FrameStreamClient.release();
            return;
        }

        // Each loop drains every click queued since the last tick. The settings screen opens only
        // when no other screen is showing, and extra presses in the same tick are consumed without
        // effect.
        while (PlayerViewKeys.SETTINGS.consumeClick()) {
            if (minecraft.screen == null) {
                minecraft.setScreen(new PlayerViewSettingsScreen(null));
            }
        }

        while (PlayerViewKeys.TOGGLE.consumeClick()) {
            PlayerViewState.toggle(minecraft);
        }

        while (PlayerViewKeys.FULLSCREEN.consumeClick()) {
            // Edits the copy returned by copy(), then stores and saves it through setAndSave. Two
            // presses in one tick flip the flag twice and end where it started, sending one
            // message per press.
            PlayerViewClientConfig config = PlayerViewClientConfig.get().copy();
            config.fullscreenCamera = !config.fullscreenCamera;
            PlayerViewClientConfig.setAndSave(config);
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable(config.fullscreenCamera
                        ? "message.playerview.fullscreen_enabled"
                        : "message.playerview.fullscreen_disabled"), true);
            }
        }

        // Steps the selection forward by one; PREVIOUS below steps it back by one with the same
        // third argument.
        while (PlayerViewKeys.NEXT.consumeClick()) {
            PlayerViewState.selectRelative(minecraft, 1, true);
        }

        while (PlayerViewKeys.PREVIOUS.consumeClick()) {
            PlayerViewState.selectRelative(minecraft, -1, true);
        }

        PlayerViewState.ensureTarget(minecraft);
    }

    /**
     * A Post subclass counts as end of tick outright. The base ClientTickEvent is judged by its
     * phase field, whose toString must equal "END". Any other class, or a null event, is rejected.
     */
    private static boolean isEndClientTick(Object event) {
        if (event == null) {
            return false;
        }

        String eventName = event.getClass().getName();
        if ("net.minecraftforge.event.TickEvent$ClientTickEvent$Post".equals(eventName)) {
            return true;
        }
        if (!"net.minecraftforge.event.TickEvent$ClientTickEvent".equals(eventName)) {
            return false;
        }

        Field phaseField = fieldOrNull(event.getClass(), "phase");
        if (phaseField == null) {
            // When no phase field exists anywhere in the hierarchy, every base ClientTickEvent is
            // treated as an end-of-tick event.
            return true;
        }

        try {
            Object phase = phaseField.get(event);
            return phase != null && "END".equals(phase.toString());
        } catch (IllegalAccessException exception) {
            return false;
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with that name, made accessible. Returns null once Object's superclass, null, is reached
     * without a match.
     */
    private static Field fieldOrNull(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    public static void clientRenderEvent(CustomizeGuiOverlayEvent.Chat event) {
        clientRenderEvent((Object) event);
    }

    public static void clientRenderEvent(RenderHandEvent event) {
        clientRenderEvent((Object) event);
    }

    /**
     * The overlay branch and the hidden-GUI branch are separate ifs, so one event can draw the HUD
     * and also trigger the hidden-GUI path. RenderHandEvent always reaches handleHiddenGuiRender,
     * while RenderLevelStageEvent does so only at the after-weather stage.
     */
    public static void clientRenderEvent(Object event) {
        String eventName = event.getClass().getName();
        if ("net.minecraftforge.client.event.RenderGuiEvent$Post".equals(eventName)) {
            renderGuiEventAvailable = true;
            GuiGraphics graphics = guiGraphics(event);
            if (graphics != null) {
                drawHudOverlay(graphics);
            }
        } else if (!renderGuiEventAvailable
                && !layeredGuiOverlayAvailable
                && "net.minecraftforge.client.event.CustomizeGuiOverlayEvent$Chat".equals(eventName)) {
            GuiGraphics graphics = guiGraphics(event);
            if (graphics != null) {
                drawHudOverlay(graphics);
            }
        }

        if ("net.minecraftforge.client.event.RenderHandEvent".equals(eventName)) {
            handleHiddenGuiRender();
        } else if ("net.minecraftforge.client.event.RenderLevelStageEvent".equals(eventName)
                && isAfterWeather(event)) {
            handleHiddenGuiRender();
        }
    }

    public static void markLayeredGuiOverlayAvailable() {
        layeredGuiOverlayAvailable = true;
    }

    /**
     * Draws whether or not the view is enabled; only the availability flag depends on the enabled
     * state.
     */
    public static void renderLayeredGuiOverlay(GuiGraphics graphics) {
        if (PlayerViewState.isEnabled()) {
            markLayeredGuiOverlayAvailable();
        }
        drawHudOverlay(graphics);
    }

    /**
     * Sets the flag before capturing, so from the first frame-pass capture onward the render-path
     * fallbacks stop capturing and each frame is captured only here.
     */
    public static void captureFromFramePass() {
        framePassCaptureAvailable = true;
        FrameStreamClient.captureAndSend();
    }

    public static void markFramePassCaptureRegistered() {
        framePassCaptureRegistered = true;
    }

    /**
     * Does nothing while the GUI is visible, because the normal overlay paths already draw then.
     */
    private static void handleHiddenGuiRender() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui) {
            if (shouldUseRenderFallbackCapture()) {
                FrameStreamClient.captureAndSend();
            }
            renderHiddenGui(minecraft);
        }
    }

    /**
     * Saves the projection first so it can be restored on every exit. If neither push method
     * exists the model-view stack is left alone and nothing is drawn, which keeps the later pop
     * from unbalancing the stack.
     */
    private static void renderHiddenGui(Minecraft minecraft) {
        RenderSystem.backupProjectionMatrix();
        Object modelView = RenderSystem.getModelViewStack();
        boolean pushed = pushModelView(modelView);
        if (!pushed) {
            RenderSystem.restoreProjectionMatrix();
            return;
        }

        try {
            // Maps x 0..scaled width and y scaled height..0, so GUI y grows downward, with a depth
            // range of 1000 to 21000.
            Matrix4f projection = new Matrix4f().setOrtho(0.0F,
                    minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight(),
                    0.0F,
                    1000.0F,
                    21000.0F);
            setOrthographicProjection(projection);

            identityModelView(modelView);
            // Moving by -11000 along z puts GUI depth 0 at distance 11000, the middle of the
            // 1000..21000 range, leaving 10000 units of depth room on either side.
            translateModelView(modelView, 0.0, 0.0, -11000.0);
            applyModelViewMatrix();

            GuiGraphics graphics = hiddenGuiGraphics(minecraft);
            if (graphics != null) {
                FrameStreamClient.draw(graphics);
                PlayerViewRenderCompat.flush(graphics);
            }
        } finally {
            popModelView(modelView);
            applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /**
     * Order matters: flushForCapture runs before the frame is captured, and the stream is drawn
     * only after the capture.
     */
    private static void drawHudOverlay(GuiGraphics graphics) {
        PlayerViewRenderCompat.flushForCapture(graphics);
        if (shouldUseRenderFallbackCapture()) {
            FrameStreamClient.captureAndSend();
        }
        FrameStreamClient.draw(graphics);
    }

    /**
     * True only while no frame-pass capture has been registered and none has run yet.
     */
    private static boolean shouldUseRenderFallbackCapture() {
        return !framePassCaptureRegistered && !framePassCaptureAvailable;
    }

    /**
     * Returns null when the event has no public getGuiGraphics, the call fails, or it returns
     * something other than GuiGraphics.
     */
    private static GuiGraphics guiGraphics(Object event) {
        try {
            Object value = event.getClass().getMethod("getGuiGraphics").invoke(event);
            return value instanceof GuiGraphics graphics ? graphics : null;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            return null;
        }
    }

    /**
     * Picks the first public two-argument constructor whose parameters accept the Minecraft
     * instance and the buffer source. Returns null when none matches; a failed construction is
     * logged and also gives null.
     */
    private static GuiGraphics hiddenGuiGraphics(Minecraft minecraft) {
        Object bufferSource = minecraft.renderBuffers().bufferSource();
        for (Constructor<?> constructor : GuiGraphics.class.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != 2
                    || !parameters[0].isInstance(minecraft)
                    || !parameters[1].isInstance(bufferSource)) {
                continue;
            }

            try {
                return (GuiGraphics) constructor.newInstance(minecraft, bufferSource);
            } catch (ReflectiveOperationException exception) {
                PlayerViewMod.LOGGER.warn("Could not create Bodycam hidden-GUI graphics", exception);
                return null;
            }
        }
        return null;
    }

    /**
     * Accepts the stage's string form either as the enum-style name or as the namespaced id; a
     * missing getStage or a failing call counts as not after weather.
     */
    private static boolean isAfterWeather(Object event) {
        try {
            Object stage = event.getClass().getMethod("getStage").invoke(event);
            return stage != null && ("AFTER_WEATHER".equals(stage.toString()) || "minecraft:after_weather".equals(stage.toString()));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            return false;
        }
    }

    /**
     * Uses the first setProjectionMatrix(Matrix4f, X) overload whose X is VertexSorting or
     * ProjectionType, passing ORTHOGRAPHIC_Z or ORTHOGRAPHIC respectively. Other overloads are
     * skipped, and if none matches the projection is left unchanged without any log entry.
     */
    private static void setOrthographicProjection(Matrix4f projection) {
        for (Method method : RenderSystem.class.getMethods()) {
            if (!"setProjectionMatrix".equals(method.getName())
                    || method.getParameterCount() != 2
                    || method.getParameterTypes()[0] != Matrix4f.class) {
                continue;
            }

            try {
                Class<?> modeType = method.getParameterTypes()[1];
                Object mode;
                if ("com.mojang.blaze3d.vertex.VertexSorting".equals(modeType.getName())) {
                    mode = modeType.getField("ORTHOGRAPHIC_Z").get(null);
                } else if ("com.mojang.blaze3d.ProjectionType".equals(modeType.getName())) {
                    mode = modeType.getField("ORTHOGRAPHIC").get(null);
                } else {
                    continue;
                }
                method.invoke(null, projection, mode);
                return;
            } catch (NoSuchFieldException | IllegalAccessException | InvocationTargetException exception) {
                PlayerViewMod.LOGGER.warn("Could not set Bodycam hidden-GUI projection", exception);
                return;
            }
        }
    }

    private static void applyModelViewMatrix() {
        try {
            RenderSystem.class.getMethod("applyModelViewMatrix").invoke(null);
        } catch (NoSuchMethodException ignored) {
            // Method not present on this version; nothing to apply.
        } catch (IllegalAccessException | InvocationTargetException exception) {
            PlayerViewMod.LOGGER.warn("Could not apply Bodycam hidden-GUI matrix", exception);
        }
    }

    /**
     * Tries pushPose, then pushMatrix; short-circuiting means at most one push succeeds. Because a
     * failing pushPose call also returns false, pushMatrix is tried after it as well.
     */
    private static boolean pushModelView(Object modelView) {
        return invokeNoArg(modelView, "pushPose") || invokeNoArg(modelView, "pushMatrix");
    }

    /**
     * Mirrors pushModelView: popPose first, popMatrix only when popPose is missing or fails.
     */
    private static void popModelView(Object modelView) {
        if (!invokeNoArg(modelView, "popPose")) {
            invokeNoArg(modelView, "popMatrix");
        }
    }

    private static void identityModelView(Object modelView) {
        if (!invokeNoArg(modelView, "setIdentity")) {
            invokeNoArg(modelView, "identity");
        }
    }

    /**
     * Tries a double-argument translate, then a float one. Only the missing double overload leads
     * to the float attempt; a failing double call is logged without retrying.
     */
    private static void translateModelView(Object modelView, double x, double y, double z) {
        try {
            modelView.getClass().getMethod("translate", double.class, double.class, double.class)
                    .invoke(modelView, x, y, z);
        } catch (NoSuchMethodException ignored) {
            try {
                modelView.getClass().getMethod("translate", float.class, float.class, float.class)
                        .invoke(modelView, (float) x, (float) y, (float) z);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
                PlayerViewMod.LOGGER.warn("Could not translate Bodycam hidden-GUI matrix", exception);
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            PlayerViewMod.LOGGER.warn("Could not translate Bodycam hidden-GUI matrix", exception);
        }
    }

    /**
     * Returns true only when the call completed. A missing method gives false silently, while a
     * failing call is logged and also gives false, so callers can chain alternative method names.
     */
    private static boolean invokeNoArg(Object target, String methodName) {
        try {
            target.getClass().getMethod(methodName).invoke(target);
            return true;
        } catch (NoSuchMethodException exception) {
            return false;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            PlayerViewMod.LOGGER.warn("Could not call Bodycam matrix method {}", methodName, exception);
            return false;
        }
    }
}
