/*
 * Captures the local player's rendered view, encodes it as JPEG and sends it to the server in
 * chunks, and on the viewing side rebuilds other players' frames from chunks, decodes them and
 * draws the latest one as a HUD panel. On the GL thread, captureAndSend blits the main framebuffer
 * into a scaled capture target and reads its pixels, through a double-buffered PBO or a screenshot
 * fallback. It then hands them to a single encoder thread, which tunes JPEG quality toward a byte
 * budget chosen by stream height. receive collects chunks per sender in ASSEMBLIES and passes a
 * finished frame through PENDING_DECODE to a single decoder thread, whose NativeImage waits in
 * PENDING_UPLOAD until draw uploads it into a per-sender texture. Each hand-off slot holds one
 * item, so newer work replaces older work; setCaptureDemand starts or stops capture and sets its
 * rate and size, and release frees the GL and texture resources.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewMod;
import com.LorsaFen.playerview.PlayerViewResource;
import com.LorsaFen.playerview.network.ClientFramePacket;
import com.LorsaFen.playerview.network.PlayerViewNetwork;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * All state is static. Methods that touch GL or textures must run on the thread that owns the GL
 * context, while ENCODER and DECODER each run one task at a time.
 */
public final class FrameStreamClient {
    private static final int FALLBACK_WIDTH = 1_280;
    private static final int FALLBACK_HEIGHT = 720;
    /**
     * Each packet carries at most 24,576 bytes. Together with MAX_CHUNK_COUNT this gives the
     * largest frame that can travel: 128 × 24,576 = 3,145,728 bytes.
     */
    private static final int CHUNK_SIZE = 24_576;
    /**
     * Both sides enforce this limit: encodeAndSend drops a frame that needs more chunks, and
     * receive ignores any chunk whose count is outside 1..128.
     */
    private static final int MAX_CHUNK_COUNT = 128;

    /**
     * A remote frame whose last upload is older than this by Util.getMillis shows the no-signal
     * panel instead of its texture.
     */
    private static final long SIGNAL_TIMEOUT_MS = 2_000L;
    private static final long STATS_INTERVAL_MS = 5_000L;
    /**
     * The REC label is drawn during the first REC_VISIBLE_MS of every REC_BLINK_PERIOD_MS cycle:
     * visible for 2 s, hidden for 1 s.
     */
    private static final long REC_BLINK_PERIOD_MS = 3_000L;
    private static final long REC_VISIBLE_MS = 2_000L;

    /**
     * A single-thread executor, so encodes never overlap and JpegEncoderState's reused image and
     * writer are used by one thread at a time. A daemon thread does not keep the JVM alive on
     * exit.
     */
    private static final ExecutorService ENCODER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Player View JPEG Encoder");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Single thread for the same reason: JpegDecoderState reuses its image buffer between decodes.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Player View JPEG Decoder");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set just before an encode task is queued and cleared in encodeAndSend's finally, so
     * captureAndSend skips capture while a frame is still encoding and at most one encode task
     * exists.
     */
    private static final AtomicBoolean ENCODING = new AtomicBoolean();
    /**
     * Claimed with compareAndSet in startDecoder, so at most one drain loop over PENDING_DECODE is
     * queued or running.
     */
    private static final AtomicBoolean DECODING = new AtomicBoolean();
    /**
     * One live texture per sender, keyed by sender id. It has no lock and is read and written by
     * draw, uploadLatest and release.
     */
    private static final Map<UUID, RemoteFrame> REMOTE_FRAMES = new HashMap<>();
    /**
     * At most one in-progress frame per sender. Every access is inside synchronized (ASSEMBLIES),
     * because receive and release may be called from different threads.
     */
    private static final Map<UUID, FrameAssembly> ASSEMBLIES = new HashMap<>();
    /**
     * Single slot from receive to the decoder thread. It holds a frame of one sender at a time,
     * and a newer completed frame overwrites an older one.
     */
    private static final AtomicReference<CompleteFrame> PENDING_DECODE = new AtomicReference<>();
    /**
     * Single slot from the decoder thread to draw. An image replaced here before upload is closed
     * by the decoder loop, so its native memory is freed.
     */
    private static final AtomicReference<PendingUpload> PENDING_UPLOAD = new AtomicReference<>();

    /**
     * Per-window counters for logStats. Each is read and reset to zero by getAndSet when a report
     * is written.
     */
    private static final AtomicInteger CAPTURED_FRAMES = new AtomicInteger();
    private static final AtomicInteger ENCODED_FRAMES = new AtomicInteger();
    private static final AtomicLong ENCODED_BYTES = new AtomicLong();
    private static final AtomicInteger RECEIVED_CHUNKS = new AtomicInteger();
    private static final AtomicLong RECEIVED_BYTES = new AtomicLong();
    private static final AtomicInteger COMPLETED_FRAMES = new AtomicInteger();
    private static final AtomicInteger DECODED_FRAMES = new AtomicInteger();
    private static final AtomicInteger UPLOADED_FRAMES = new AtomicInteger();

    /**
     * Resolved once when the class loads. Its long value is used below as the address of a
     * NativeImage's native pixel memory, for direct int reads and writes through MemoryUtil.
     */
    private static final Field NATIVE_IMAGE_PIXELS = ObfuscationReflectionHelper.findField(NativeImage.class, "f_84964_");

    /**
     * The scaled blit destination that capturePixels reads. ensureCaptureTarget recreates it when
     * the stream size changes, and release destroys it.
     */
    private static TextureTarget captureTarget;
    /**
     * Volatile because the encoder thread rechecks it before encoding and before each chunk, to
     * stop sending once demand is turned off.
     */
    private static volatile boolean captureDemand;
    /**
     * Written by adjustQuality on the encoder thread and by setCaptureDemand, and kept inside the
     * current jpegProfile's min and max.
     */
    private static volatile float jpegQuality = 0.60F;
    private static volatile JpegQualityProfile jpegProfile = JpegQualityProfile.forHeight(FALLBACK_HEIGHT);
    private static volatile int requestedStreamFps = PlayerViewClientConfig.RECOMMENDED_FPS;
    private static volatile int requestedStreamWidth = FALLBACK_WIDTH;
    private static volatile int requestedStreamHeight = FALLBACK_HEIGHT;
    /**
     * Starts at 1; nextFrameId() moves it back to 1 instead of letting it reach zero or negative
     * values.
     */
    private static int nextFrameId = 1;
    /**
     * nanoTime of the last accepted capture, used to space captures at 1 / requestedStreamFps
     * seconds.
     */
    private static long lastCaptureNs;
    /**
     * Zero means no stats window has started yet; the first logStats call only records the start
     * time.
     */
    private static long lastStatsMs;

    private FrameStreamClient() {
    }

    /**
     * Called once per rendered frame. When demand is on, stats are logged first even if this call
     * captures nothing.
     */
    public static void captureAndSend() {
        Minecraft minecraft = Minecraft.getInstance();
        if (captureDemand) {
            logStats();
        }
        // A capture needs a world, a player and a server connection, and no encode still in
        // flight; otherwise the frame is skipped rather than queued.
        if (!captureDemand || minecraft.level == null || minecraft.player == null || minecraft.getConnection() == null || ENCODING.get()) {
            return;
        }

        long now = System.nanoTime();
        // Math.max keeps the division safe for fps 0. At 30 fps the interval is 1,000,000,000 / 30
        // = 33,333,333 ns, and any call sooner than that after the last capture returns.
        long captureIntervalNs = 1_000_000_000L / Math.max(1, requestedStreamFps);
        if (now - lastCaptureNs < captureIntervalNs) {
            return;
        }
        lastCaptureNs = now;

        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        // Scales the view down to fit the requested size, never up. A 2560×1440 view with 1280×720
        // requested gives scale 0.5 and a 1280×720 stream; a 1024×576 view stays 1024×576.
        int[] streamSize = streamSize(mainTarget.viewWidth, mainTarget.viewHeight, requestedStreamWidth, requestedStreamHeight);
        int width = streamSize[0];
        int height = streamSize[1];
        ensureCaptureTarget(width, height);

        // The blit and readback rebind framebuffers and the pack buffer. The snapshot is restored
        // in finally, so the game's GL state is the same afterwards even when capture throws.
        GlStateSnapshot glState = GlStateSnapshot.capture();
        int[] pixels;
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frameBufferId(mainTarget));
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frameBufferId(captureTarget));
            // Copies the full visible view into the smaller capture target with linear filtering,
            // so the scaling happens on the GPU before any pixels are read.
            GL30.glBlitFramebuffer(0, 0, mainTarget.viewWidth, mainTarget.viewHeight, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            pixels = capturePixels(width, height);
        } catch (IOException exception) {
            PlayerViewMod.LOGGER.warn("Could not capture a Player View frame", exception);
            return;
        } finally {
            glState.restore();
            // Runs after restore so the main target ends up bound for drawing, with its viewport
            // set, for the rest of the game's frame.
            bindRenderTargetWrite(mainTarget, true);
        }
        // The PBO path returns null on its first call after (re)allocation, because its data lags
        // one capture behind.
        if (pixels == null) {
            return;
        }
        // The id is taken only once pixels exist, so skipped frames do not leave gaps in the ids a
        // receiver sees.
        int frameId = nextFrameId();
        CAPTURED_FRAMES.incrementAndGet();
        // Set before execute so that the next render frame already sees the encoder as busy, even
        // if the task has not started yet.
        ENCODING.set(true);
        ENCODER.execute(() -> encodeAndSend(frameId, pixels, width, height));
    }

    private static int[] capturePixels(int width, int height) throws IOException {
        // The PBO path is used unless the playerview.disablePbo system property is true or a
        // previous failure disabled it. A RuntimeException there turns it off for good, and every
        // later capture uses screenshots.
        if (!Boolean.getBoolean("playerview.disablePbo") && !PboReadback.INSTANCE.disabled()) {
            try {
                return PboReadback.INSTANCE.capture(captureTarget, width, height);
            } catch (RuntimeException exception) {
                PboReadback.INSTANCE.disable();
                PlayerViewMod.LOGGER.warn("Player View disabled async PBO readback and fell back to screenshot capture", exception);
            }
        }
        // Synchronous fallback. try-with-resources closes the NativeImage once its pixels have
        // been copied into the Java array.
        try (NativeImage image = takeScreenshot(captureTarget)) {
            return nativeImagePixels(image);
        }
    }

    /**
     * Tries the one-argument takeScreenshot that returns the image. If that method does not exist,
     * the Consumer form is used instead, and its result is read right after invoke returns; no
     * image by then is reported as an IOException.
     */
    private static NativeImage takeScreenshot(RenderTarget target) throws IOException {
        try {
            return (NativeImage) Screenshot.class.getMethod("takeScreenshot", RenderTarget.class)
                    .invoke(null, target);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not take Bodycam screenshot", exception);
        }

        AtomicReference<NativeImage> result = new AtomicReference<>();
        try {
            Screenshot.class.getMethod("takeScreenshot", RenderTarget.class, Consumer.class)
                    .invoke(null, target, (Consumer<NativeImage>) result::set);
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not take Bodycam screenshot", exception);
        }
        NativeImage image = result.get();
        if (image == null) {
            throw new IOException("Bodycam screenshot did not return an image");
        }
        return image;
    }

    /**
     * Uses getPixelsRGBA when the method exists. Otherwise it copies width × height ints straight
     * from the image's native memory (1280 × 720 = 921,600 ints), in the same per-pixel int layout
     * the encoder's ABGR conversion expects.
     */
    private static int[] nativeImagePixels(NativeImage image) throws IOException {
        try {
            return (int[]) NativeImage.class.getMethod("getPixelsRGBA").invoke(image);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not read screenshot pixels", exception);
        }

        int[] pixels = new int[image.getWidth() * image.getHeight()];
        try {
            MemoryUtil.memIntBuffer(NATIVE_IMAGE_PIXELS.getLong(image), pixels.length).get(pixels);
            return pixels;
        } catch (IllegalAccessException exception) {
            throw new IOException("Could not read screenshot pixels", exception);
        }
    }

    /**
     * Counts every chunk that passes the chunk-count check, including ones dropped below as stale
     * or duplicate, so the receive stats show raw traffic.
     */
    public static void receive(UUID senderId, int frameId, int chunkIndex, int chunkCount, byte[] data) {
        if (chunkCount <= 0 || chunkCount > MAX_CHUNK_COUNT) {
            return;
        }

        RECEIVED_CHUNKS.incrementAndGet();
        RECEIVED_BYTES.addAndGet(data.length);

        synchronized (ASSEMBLIES) {
            FrameAssembly assembly = ASSEMBLIES.get(senderId);
            // A chunk of a newer frame discards the sender's unfinished assembly. With frame 7
            // holding 2 of 3 chunks, a chunk of frame 8 starts a new assembly, and later chunks of
            // 7 then fall into the return below.
            if (assembly == null || isNewer(frameId, assembly.frameId)) {
                // The chunk count of the first chunk seen for a frame fixes the assembly's slot
                // count.
                assembly = new FrameAssembly(frameId, chunkCount);
                ASSEMBLIES.put(senderId, assembly);
            } else if (frameId != assembly.frameId) {
                return;
            }

            // accept returns true only once every slot is filled; duplicates and out-of-range
            // indexes do not add data.
            if (!assembly.accept(chunkIndex, data)) {
                return;
            }

            // The finished assembly leaves the map, so it is read only by the decoder from here
            // on.
            ASSEMBLIES.remove(senderId);
            COMPLETED_FRAMES.incrementAndGet();
            CompleteFrame pending = PENDING_DECODE.get();
            // A completed frame becomes the pending decode unless the one already waiting is a
            // newer frame of the same sender; ids of different senders are not compared.
            if (pending == null || !pending.senderId.equals(senderId) || isNewer(frameId, pending.frameId)) {
                PENDING_DECODE.set(new CompleteFrame(senderId, frameId, assembly));
                // Started while ASSEMBLIES is still held; startDecoder only queues a task and
                // returns.
                startDecoder();
            }
        }
    }

    /**
     * All three stream values are clamped by the config before use, and the JPEG profile follows
     * the clamped height.
     */
    public static void setCaptureDemand(boolean demanded, boolean restart, int fps, int width, int height) {
        captureDemand = demanded;
        requestedStreamFps = PlayerViewClientConfig.clampFps(fps);
        requestedStreamWidth = PlayerViewClientConfig.clampStreamWidth(width);
        requestedStreamHeight = PlayerViewClientConfig.clampStreamHeight(height);
        JpegQualityProfile profile = JpegQualityProfile.forHeight(requestedStreamHeight);
        jpegProfile = profile;
        // Quality restarts from the profile's initial value on request, or when the current value
        // lies outside the new range. Going from 720 (0.38–0.72) to 360 (0.10–0.26) with quality
        // 0.60 resets it to 0.18; lastCaptureNs 0 clears the rate-limit timestamp.
        if (restart || jpegQuality < profile.minQuality || jpegQuality > profile.maxQuality) {
            lastCaptureNs = 0L;
            jpegQuality = profile.initialQuality;
        }
    }

    /**
     * Draws the viewed player's frame panel each HUD frame. Nothing is drawn, and no pending image
     * is uploaded, while the view is disabled.
     */
    public static void draw(GuiGraphics graphics) {
        if (!PlayerViewState.isEnabled()) {
            return;
        }
        // Upload comes first so the newest decoded frame is the one drawn in this same call.
        uploadLatest();

        Minecraft minecraft = Minecraft.getInstance();
        logStats();
        PlayerViewClientConfig config = PlayerViewClientConfig.get();

        UUID targetId = PlayerViewState.getTargetId();
        RemoteFrame frame = targetId == null ? null : REMOTE_FRAMES.get(targetId);
        // Without a frame, a 1280×720 aspect is used so the no-signal panel keeps the usual 16:9
        // shape.
        int sourceWidth = frame == null ? FALLBACK_WIDTH : frame.width;
        int sourceHeight = frame == null ? FALLBACK_HEIGHT : frame.height;
        int width;
        int height;
        int x;
        int y;
        // Fullscreen fits the frame to the screen width first and falls back to the screen height
        // when too tall. On a 480×270 GUI with a 1280×720 source: width 480, height 480 × 720 /
        // 1280 = 270, which fits, so x = y = 0.
        if (config.fullscreenCamera) {
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xF0000000);
            width = Math.max(40, graphics.guiWidth());
            height = Math.max(20, width * sourceHeight / sourceWidth);
            if (height > graphics.guiHeight()) {
                height = Math.max(20, graphics.guiHeight());
                width = Math.max(40, height * sourceWidth / sourceHeight);
            }
            x = (graphics.guiWidth() - width) / 2;
            y = (graphics.guiHeight() - height) / 2;
        } else {
            // Windowed mode takes the configured width, capped at the screen width minus a 4 px
            // margin. A cameraWidth of 160 with a 1280×720 source gives height 160 × 720 / 1280 =
            // 90.
            width = Math.min(config.cameraWidth, Math.max(40, graphics.guiWidth() - 4));
            height = Math.max(20, width * sourceHeight / sourceWidth);
            int maxHeight = Math.max(20, graphics.guiHeight() - 4);
            if (height > maxHeight) {
                height = maxHeight;
                width = Math.max(40, height * sourceWidth / sourceHeight);
            }
            // Keeps the panel at least 2 px inside every screen edge. Math.max(2, ...) stops the
            // range from inverting when the panel is wider than the screen allows.
            x = clamp(config.cameraX, 2, Math.max(2, graphics.guiWidth() - width - 2));
            y = clamp(config.cameraY, 2, Math.max(2, graphics.guiHeight() - height - 2));
        }

        // Two nested borders: an outer near-black one 4 px wide and an inner dark grey one 2 px
        // wide, both behind the image area.
        graphics.fill(x - 4, y - 4, x + width + 4, y + height + 4, 0xF0000000);
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF101010);

        PlayerViewRenderCompat.flush(graphics);
        // Signal means a frame exists and its texture was refreshed within SIGNAL_TIMEOUT_MS; a
        // stalled stream falls back to the no-signal panel after 2 s.
        boolean hasSignal = frame != null && Util.getMillis() - frame.receivedAtMs <= SIGNAL_TIMEOUT_MS;
        if (hasSignal) {
            // Draws the whole texture, from UV 0,0 across frame.width × frame.height, stretched to
            // the panel size computed above.
            PlayerViewRenderCompat.blit(graphics, frame.textureId, x, y, width, height, 0.0F, 0.0F, frame.width, frame.height, frame.width, frame.height);
        } else {
            graphics.fill(x, y, x + width, y + height, 0xD0101010);
            // A null or blank configured text uses the translated hud.playerview.no_signal key
            // instead.
            String noSignalText = config.noSignalText == null ? "" : config.noSignalText.trim();
            drawCentered(graphics, noSignalText.isEmpty() ? Component.translatable("hud.playerview.no_signal") : Component.literal(noSignalText), x, y, width, height);
        }

        // The name bar appears only while a signal is live and showName is on; a blank name draws
        // nothing.
        String name = hasSignal && config.showName ? PlayerViewState.getTargetName(minecraft) : null;
        if (name != null && !name.isBlank()) {
            graphics.fill(x, y, x + width, y + 14, 0xA0000000);
            graphics.drawString(minecraft.font, name, x + 5, y + 3, 0xFFFFFFFF, true);
        }

        // Overlays are drawn with and without signal, anchored to the panel's top-left corner.
        PlayerViewOverlayRenderer.drawAll(graphics, config, x, y);

        if (hasSignal) {
            drawRecordingIndicator(graphics, x, y, width);
        }
    }

    /**
     * Stops capture and frees every GL and texture resource this class holds. Clears the maps,
     * drops a pending decode, and closes a decoded image that was never uploaded.
     */
    public static void release() {
        Minecraft minecraft = Minecraft.getInstance();
        captureDemand = false;
        if (captureTarget != null) {
            captureTarget.destroyBuffers();
            captureTarget = null;
        }
        PboReadback.INSTANCE.release();
        for (RemoteFrame frame : REMOTE_FRAMES.values()) {
            PlayerViewRenderCompat.releaseTexture(minecraft.getTextureManager(), frame.textureId);
        }
        PlayerViewOverlayRenderer.release(minecraft);
        REMOTE_FRAMES.clear();
        synchronized (ASSEMBLIES) {
            ASSEMBLIES.clear();
        }
        PENDING_DECODE.set(null);
        PendingUpload pending = PENDING_UPLOAD.getAndSet(null);
        if (pending != null) {
            pending.image.close();
        }
        lastCaptureNs = 0L;
    }

    /**
     * Runs on ENCODER. Demand and connection are checked again because capture may have stopped
     * while the task waited in the queue.
     */
    private static void encodeAndSend(int frameId, int[] abgrPixels, int width, int height) {
        try {
            if (!captureDemand || Minecraft.getInstance().getConnection() == null) {
                return;
            }

            JpegQualityProfile profile = jpegProfile;
            // The quality is clamped to the profile read here, because setCaptureDemand may have
            // switched profiles since jpegQuality was last set.
            float quality = clamp(jpegQuality, profile.minQuality, profile.maxQuality);
            EncodedJpeg jpeg = encodeJpeg(abgrPixels, width, height, quality);
            // This frame's size only steers the quality of the next frame; the bytes just encoded
            // are sent as they are.
            adjustQuality(jpeg.length(), profile);

            // Ceiling division: 60,000 bytes gives (60,000 + 24,575) / 24,576 = 3 chunks, of
            // 24,576, 24,576 and 10,848 bytes.
            int chunkCount = (jpeg.length() + CHUNK_SIZE - 1) / CHUNK_SIZE;
            if (chunkCount <= 0 || chunkCount > MAX_CHUNK_COUNT) {
                PlayerViewMod.LOGGER.warn("Player View dropped oversized JPEG frame: {} bytes", jpeg.length());
                return;
            }

            for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
                int offset = chunkIndex * CHUNK_SIZE;
                int end = Math.min(jpeg.length(), offset + CHUNK_SIZE);
                // Checked before every chunk, so stopping demand mid-frame sends no further
                // chunks. The receiver's partial assembly then waits until a newer frame id
                // replaces it.
                if (!captureDemand || Minecraft.getInstance().getConnection() == null) {
                    return;
                }
                // Each packet gets the whole encoded buffer plus an offset and length, and leaves
                // the slicing to ClientFramePacket.
                PlayerViewNetwork.sendToServer(new ClientFramePacket(
                        frameId,
                        chunkIndex,
                        chunkCount,
                        jpeg.data(),
                        offset,
                        end - offset
                ));
            }
            // Counted only after every chunk was handed to the network layer; dropped or
            // interrupted frames are not counted.
            ENCODED_FRAMES.incrementAndGet();
            ENCODED_BYTES.addAndGet(jpeg.length());
        } catch (IOException exception) {
            PlayerViewMod.LOGGER.warn("Could not encode a Player View JPEG frame", exception);
        } catch (RuntimeException exception) {
            // Send failures are logged only while streaming is still wanted and connected, so
            // errors caused by a disconnect during sending stay quiet.
            if (captureDemand && Minecraft.getInstance().getConnection() != null) {
                PlayerViewMod.LOGGER.warn("Could not send a Player View JPEG frame", exception);
            }
        } finally {
            // Cleared on every path, including the early returns, so captureAndSend can capture
            // again.
            ENCODING.set(false);
        }
    }

    private static EncodedJpeg encodeJpeg(int[] abgrPixels, int width, int height, float quality) throws IOException {
        return JpegEncoderState.INSTANCE.encode(abgrPixels, width, height, quality);
    }

    /**
     * Steps quality toward the profile's byte target. At 720p (target 87,040): over 104,448 (120%)
     * drops 0.05; over 87,040 drops 0.025; under 60,928 (70%) adds 0.02; under 73,984 (85%) adds
     * 0.01; otherwise it stays.
     */
    private static void adjustQuality(int jpegBytes, JpegQualityProfile profile) {
        float quality = jpegQuality;
        if (jpegBytes > profile.targetBytes * 1.20F) {
            quality -= 0.05F;
        } else if (jpegBytes > profile.targetBytes) {
            quality -= 0.025F;
        } else if (jpegBytes < profile.targetBytes * 0.70F) {
            quality += 0.02F;
        } else if (jpegBytes < profile.targetBytes * 0.85F) {
            quality += 0.01F;
        }
        // The result is clamped to the profile range, so repeated steps cannot drift past min or
        // max.
        jpegQuality = Math.max(profile.minQuality, Math.min(profile.maxQuality, quality));
    }

    /**
     * Queues a drain loop unless one is already claimed. The loop always takes the latest pending
     * frame and runs until the slot is empty.
     */
    private static void startDecoder() {
        if (!DECODING.compareAndSet(false, true)) {
            return;
        }
        DECODER.execute(() -> {
            try {
                CompleteFrame frame;
                while ((frame = PENDING_DECODE.getAndSet(null)) != null) {
                    try {
                        NativeImage image = decodeJpeg(frame.frame);
                        DECODED_FRAMES.incrementAndGet();
                        // A decoded image that draw has not yet taken is replaced and closed here,
                        // so only the newest decoded frame waits for upload.
                        PendingUpload replaced = PENDING_UPLOAD.getAndSet(new PendingUpload(frame.senderId, frame.frameId, image));
                        if (replaced != null) {
                            replaced.image.close();
                        }
                    } catch (IOException | RuntimeException exception) {
                        // A bad frame is logged at debug level and skipped; the loop goes on with
                        // the next pending frame.
                        PlayerViewMod.LOGGER.debug("Could not decode a Player View JPEG frame", exception);
                    }
                }
            } finally {
                // After the flag is cleared the slot is checked again. A frame set by receive
                // after the loop's last getAndSet, while the flag was still set, made startDecoder
                // return early, and would otherwise wait for another frame.
                DECODING.set(false);
                if (PENDING_DECODE.get() != null) {
                    startDecoder();
                }
            }
        });
    }

    private static NativeImage decodeJpeg(FrameAssembly frame) throws IOException {
        return JpegDecoderState.INSTANCE.decode(frame);
    }

    /**
     * Runs on the GL thread from draw. getAndSet takes ownership of the pending image so the
     * decoder can no longer close it.
     */
    private static void uploadLatest() {
        PendingUpload pending = PENDING_UPLOAD.getAndSet(null);
        if (pending == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        try {
            RemoteFrame frame = REMOTE_FRAMES.get(pending.senderId);
            // A new texture is made for a sender's first frame or when the frame size changes,
            // after the old texture is released; a same-sized frame reuses the existing texture.
            if (frame == null || frame.width != pending.image.getWidth() || frame.height != pending.image.getHeight()) {
                if (frame != null) {
                    PlayerViewRenderCompat.releaseTexture(minecraft.getTextureManager(), frame.textureId);
                }
                DynamicTexture texture = PlayerViewRenderCompat.dynamicTexture("bodycam_frame_" + pending.senderId, pending.image);
                // Turns on linear filtering without mipmaps, so the frame scales smoothly to any
                // panel size.
                texture.setFilter(true, false);
                Object textureId = PlayerViewResource.location("frame/" + pending.senderId);
                PlayerViewRenderCompat.registerTexture(minecraft.getTextureManager(), textureId, texture);
                // Width and height are stored so the next frame of a different size takes the
                // recreate branch above.
                REMOTE_FRAMES.put(pending.senderId, new RemoteFrame(texture, textureId, pending.image.getWidth(), pending.image.getHeight(), Util.getMillis()));
            } else {
                frame.texture.setPixels(pending.image);
                frame.texture.upload();
                // Only a successful upload refreshes receivedAtMs, which drives the signal timeout
                // in draw.
                frame.receivedAtMs = Util.getMillis();
            }
            UPLOADED_FRAMES.incrementAndGet();
        } catch (RuntimeException exception) {
            // On failure the image is closed here, because no texture took it.
            pending.image.close();
            PlayerViewMod.LOGGER.warn("Could not upload a Player View JPEG frame", exception);
        }
    }

    /**
     * Reuses the capture target while the stream size stays the same, and destroys and rebuilds it
     * when the size changes.
     */
    private static void ensureCaptureTarget(int width, int height) {
        if (captureTarget != null && (captureTarget.viewWidth != width || captureTarget.viewHeight != height)) {
            captureTarget.destroyBuffers();
            captureTarget = null;
        }
        if (captureTarget == null) {
            captureTarget = createTextureTarget(width, height);
        }
    }

    // Tries the TextureTarget constructors of the different game versions in turn.
    private static TextureTarget createTextureTarget(int width, int height) {
        // A missing constructor moves on to the next form. Any other reflective failure becomes an
        // IllegalStateException, and if the last form is missing as well its exception is rethrown
        // the same way.
        try {
            return TextureTarget.class
                    .getConstructor(String.class, int.class, int.class, boolean.class)
                    .newInstance("bodycam_capture", width, height, false);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create Bodycam capture target", exception);
        }

        try {
            return TextureTarget.class
                    .getConstructor(int.class, int.class, boolean.class, boolean.class)
                    .newInstance(width, height, false, Minecraft.ON_OSX);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create Bodycam capture target", exception);
        }

        try {
            return TextureTarget.class
                    .getConstructor(int.class, int.class, boolean.class)
                    .newInstance(width, height, false);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create Bodycam capture target", exception);
        }
    }

    /**
     * Reads the public frameBufferId field when it exists. Otherwise it asks the color texture for
     * a framebuffer through the first two-argument getFbo method, passing the render device's
     * directStateAccess object and the depth texture.
     */
    private static int frameBufferId(RenderTarget target) throws IOException {
        try {
            Field field = RenderTarget.class.getField("frameBufferId");
            return field.getInt(target);
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException exception) {
            throw new IOException("Could not read Bodycam framebuffer id", exception);
        }

        try {
            Object colorTexture = RenderTarget.class.getMethod("getColorTexture").invoke(target);
            Object depthTexture = RenderTarget.class.getMethod("getDepthTexture").invoke(target);
            Object device = RenderSystemDevice.get();
            Object directStateAccess = device.getClass().getMethod("directStateAccess").invoke(device);
            for (Method method : colorTexture.getClass().getMethods()) {
                if ("getFbo".equals(method.getName()) && method.getParameterCount() == 2) {
                    return (Integer) method.invoke(colorTexture, directStateAccess, depthTexture);
                }
            }
            throw new NoSuchMethodException("getFbo");
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not resolve Bodycam framebuffer id", exception);
        }
    }

    /**
     * Prefers the target's bindWrite(boolean). Without it, the framebuffer is bound for reading
     * and drawing, and setViewport has no effect in that path.
     */
    private static void bindRenderTargetWrite(RenderTarget target, boolean setViewport) {
        try {
            RenderTarget.class.getMethod("bindWrite", boolean.class).invoke(target, setViewport);
            return;
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            PlayerViewMod.LOGGER.warn("Could not bind Bodycam render target", exception);
            return;
        }

        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId(target));
        } catch (IOException exception) {
            PlayerViewMod.LOGGER.warn("Could not bind Bodycam render target", exception);
        }
    }

    /**
     * Byte target, quality range and start quality for each stream-height band. A height of 600
     * falls in the ≤720 band: target 87,040 bytes, quality 0.38–0.72, starting at 0.60; every
     * height above 900 uses the last band.
     */
    private record JpegQualityProfile(int targetBytes, float minQuality, float maxQuality, float initialQuality) {
        private static JpegQualityProfile forHeight(int height) {
            if (height <= 360) {
                return new JpegQualityProfile(14_336, 0.10F, 0.26F, 0.18F);
            }
            if (height <= 480) {
                return new JpegQualityProfile(30_720, 0.22F, 0.45F, 0.34F);
            }
            if (height <= 540) {
                return new JpegQualityProfile(49_152, 0.28F, 0.56F, 0.42F);
            }
            if (height <= 720) {
                return new JpegQualityProfile(87_040, 0.38F, 0.72F, 0.60F);
            }
            if (height <= 900) {
                return new JpegQualityProfile(128_000, 0.44F, 0.78F, 0.66F);
            }
            return new JpegQualityProfile(174_080, 0.50F, 0.84F, 0.72F);
        }
    }

    /**
     * Encoding state reused across frames. It is used only from encodeAndSend, which runs on the
     * single ENCODER thread.
     */
    private static final class JpegEncoderState {
        private static final JpegEncoderState INSTANCE = new JpegEncoderState();

        private BufferedImage image;
        private int[] imagePixels;
        private ImageWriter writer;
        private ImageWriteParam params;

        private EncodedJpeg encode(int[] abgrPixels, int width, int height, float quality) throws IOException {
            ensureImage(width, height);
            // ABGR from the game to the RGB layout of the BufferedImage
            for (int i = 0; i < abgrPixels.length; i++) {
                int abgr = abgrPixels[i];
                // Alpha is dropped. ABGR 0xFF3366CC gives red 0xCC, green 0x66 and blue 0x33, so
                // the RGB value is 0xCC6633.
                imagePixels[i] = (abgr & 0xFF) << 16 | (abgr & 0xFF00) | ((abgr >>> 16) & 0xFF);
            }

            ensureWriter();
            // Initial capacity is width × height bytes, bounded to 16,384–262,144. 1280×720 starts
            // at 262,144, 320×180 at 57,600, and the stream grows past that when needed.
            JpegByteArrayOutputStream bytes = new JpegByteArrayOutputStream(Math.max(16_384, Math.min(width * height, 262_144)));
            try (ImageOutputStream output = ImageIO.createImageOutputStream(bytes)) {
                if (output == null) {
                    throw new IOException("Could not create JPEG output stream");
                }
                // The writer is reused between frames, so it is pointed at each frame's new output
                // stream before writing.
                writer.setOutput(output);
                params.setCompressionQuality(quality);
                writer.write(null, new IIOImage(image, null, null), params);
                output.flush();
                // The backing array may be longer than the JPEG; only its first length bytes are
                // valid, which is why EncodedJpeg carries both.
                return new EncodedJpeg(bytes.buffer(), bytes.length());
            }
        }

        private void ensureImage(int width, int height) {
            if (image != null && image.getWidth() == width && image.getHeight() == height) {
                return;
            }
            // With TYPE_INT_RGB the raster's int array is the image's own storage, so writing
            // imagePixels changes the image the writer encodes.
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            imagePixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        }

        private void ensureWriter() throws IOException {
            if (writer != null) {
                return;
            }
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (!writers.hasNext()) {
                throw new IOException("No JPEG writer is available");
            }
            writer = writers.next();
            params = writer.getDefaultWriteParam();
            // Explicit mode is needed, because the JPEG write param throws on
            // setCompressionQuality in any other mode.
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        }
    }

    /**
     * Exposes the protected buf and count, so the encoded bytes are used in place instead of
     * through toByteArray, which copies them.
     */
    private static final class JpegByteArrayOutputStream extends ByteArrayOutputStream {
        private JpegByteArrayOutputStream(int size) {
            super(size);
        }

        private byte[] buffer() {
            return buf;
        }

        private int length() {
            return count;
        }
    }

    /**
     * Decode state reused across frames. It is used only from the drain loop on the single DECODER
     * thread.
     */
    private static final class JpegDecoderState {
        private static final JpegDecoderState INSTANCE = new JpegDecoderState();

        private BufferedImage image;
        private int[] imagePixels;

        private NativeImage decode(FrameAssembly frame) throws IOException {
            BufferedImage decoded = null;
            try (FrameAssemblyInputStream input = new FrameAssemblyInputStream(frame);
                    ImageInputStream stream = ImageIO.createImageInputStream(input)) {
                // The reader is picked from the bytes themselves; with no matching reader, decoded
                // stays null and ends in the IOException below.
                Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    try {
                        // Seek-forward-only and ignore-metadata, so the reader streams through the
                        // chunks once and skips metadata.
                        reader.setInput(stream, true, true);
                        // The size is read from the header before any pixels are allocated. No
                        // sender streams more than the largest stream size, 1920x1080.
                        if (PlayerViewClientConfig.clampStreamWidth(reader.getWidth(0)) < reader.getWidth(0)
                                || PlayerViewClientConfig.clampStreamHeight(reader.getHeight(0)) < reader.getHeight(0)) {
                            throw new IOException("JPEG frame is larger than the largest stream size");
                        }
                        decoded = reader.read(0);
                    } finally {
                        reader.dispose();
                    }
                }
            }
            // Also covers input no reader recognized, as well as a read that produced nothing.
            if (decoded == null) {
                throw new IOException("Invalid JPEG frame");
            }

            int width = decoded.getWidth();
            int height = decoded.getHeight();
            // Drawing into an ARGB image of known layout makes imagePixels hold ARGB ints,
            // whatever image type the reader returned.
            ensureImage(width, height);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.drawImage(decoded, 0, 0, null);
            } finally {
                graphics.dispose();
            }

            // A new NativeImage is allocated per frame, because it is passed on through
            // PENDING_UPLOAD and later owned by a texture.
            NativeImage nativeImage = new NativeImage(width, height, false);
            // Swap red and blue: ARGB to the ABGR layout of NativeImage
            for (int i = 0; i < imagePixels.length; i++) {
                int color = imagePixels[i];
                // 0xFFCC6633 becomes 0xFF3366CC: alpha and green stay, and the red and blue bytes
                // trade places.
                imagePixels[i] = (color & 0xFF00FF00) | ((color & 0x00FF0000) >>> 16) | ((color & 0x000000FF) << 16);
            }
            try {
                // Writes the swapped ints straight into the new image's native pixel memory. The
                // swap changed imagePixels in place, but the next decode redraws the whole array
                // first.
                MemoryUtil.memIntBuffer(NATIVE_IMAGE_PIXELS.getLong(nativeImage), imagePixels.length).put(imagePixels);
                return nativeImage;
            } catch (IllegalAccessException exception) {
                // Closed before rethrowing, because the caller never receives this image.
                nativeImage.close();
                throw new IOException("Could not write decoded JPEG pixels", exception);
            }
        }

        private void ensureImage(int width, int height) {
            if (image != null && image.getWidth() == width && image.getHeight() == height) {
                return;
            }
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            imagePixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        }
    }

    /**
     * One frame being rebuilt: a slot per chunk index, the number of filled slots, and the running
     * byte total that FrameAssemblyInputStream reads up to.
     */
    private static final class FrameAssembly {
        private final int frameId;
        private final byte[][] chunks;
        private int received;
        private int totalBytes;

        private FrameAssembly(int frameId, int chunkCount) {
            this.frameId = frameId;
            this.chunks = new byte[chunkCount][];
        }

        private boolean accept(int chunkIndex, byte[] data) {
            // Out-of-range indexes and repeats of a filled slot are ignored. A duplicate arriving
            // after completion still reports true, but receive has removed the assembly by then.
            if (chunkIndex < 0 || chunkIndex >= chunks.length || chunks[chunkIndex] != null) {
                return received == chunks.length;
            }
            chunks[chunkIndex] = data;
            received++;
            totalBytes += data.length;
            return received == chunks.length;
        }
    }

    /**
     * Presents the chunks as one byte stream in index order, ending after the assembly's
     * totalBytes.
     */
    private static final class FrameAssemblyInputStream extends InputStream {
        private final FrameAssembly frame;
        private int chunkIndex;
        private int offset;
        private int remaining;

        private FrameAssemblyInputStream(FrameAssembly frame) {
            this.frame = frame;
            this.remaining = frame.totalBytes;
        }

        @Override
        public int read() {
            // Returns the next byte as 0–255, or -1 once totalBytes have been read.
            if (remaining <= 0) {
                return -1;
            }
            byte[] chunk = currentChunk();
            int value = chunk[offset++] & 0xFF;
            remaining--;
            if (offset >= chunk.length) {
                chunkIndex++;
                offset = 0;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int bufferOffset, int length) {
            if (buffer == null) {
                throw new NullPointerException("buffer");
            }
            if (bufferOffset < 0 || length < 0 || length > buffer.length - bufferOffset) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }

            int copied = 0;
            while (length > 0 && remaining > 0) {
                byte[] chunk = currentChunk();
                // With 24,576-byte chunks, offset 24,000 and a 4,096-byte request, 576 bytes come
                // from this chunk and the remaining 3,520 from the next one in the following loop
                // pass.
                int count = Math.min(length, chunk.length - offset);
                System.arraycopy(chunk, offset, buffer, bufferOffset, count);
                offset += count;
                bufferOffset += count;
                length -= count;
                copied += count;
                remaining -= count;
                if (offset >= chunk.length) {
                    chunkIndex++;
                    offset = 0;
                }
            }
            return copied;
        }

        /**
         * Skips empty or null slots. Running past the last slot while bytes remain throws
         * IllegalStateException, which the decoder loop logs and skips.
         */
        private byte[] currentChunk() {
            while (chunkIndex < frame.chunks.length) {
                byte[] chunk = frame.chunks[chunkIndex];
                if (chunk == null || offset >= chunk.length) {
                    chunkIndex++;
                    offset = 0;
                    continue;
                }
                return chunk;
            }
            throw new IllegalStateException("Incomplete Player View frame assembly");
        }
    }

    /**
     * A fully assembled frame waiting in PENDING_DECODE, with the sender and id that receive uses
     * to compare it against newer frames.
     */
    private record CompleteFrame(UUID senderId, int frameId, FrameAssembly frame) {
    }

    /**
     * A decoded image waiting for draw. It owns the image until uploadLatest takes it, or until it
     * is closed on replacement, release or a failed upload.
     */
    private static final class PendingUpload {
        private final UUID senderId;
        private final int frameId;
        private final NativeImage image;

        private PendingUpload(UUID senderId, int frameId, NativeImage image) {
            this.senderId = senderId;
            this.frameId = frameId;
            this.image = image;
        }
    }

    /**
     * The live texture of one sender. The size is fixed for the texture's lifetime; receivedAtMs
     * is refreshed on every upload.
     */
    private static final class RemoteFrame {
        private final DynamicTexture texture;
        private final Object textureId;
        private final int width;
        private final int height;
        private long receivedAtMs;

        private RemoteFrame(DynamicTexture texture, Object textureId, int width, int height, long receivedAtMs) {
            this.texture = texture;
            this.textureId = textureId;
            this.width = width;
            this.height = height;
            this.receivedAtMs = receivedAtMs;
        }
    }

    /**
     * data may be longer than length; only the first length bytes form the JPEG.
     */
    private record EncodedJpeg(byte[] data, int length) {
    }

    /**
     * Saves the GL bindings that capture changes (read, draw and combined framebuffer, pixel pack
     * buffer, viewport) so capture can put them back.
     */
    private static final class GlStateSnapshot {
        private final int readFramebuffer;
        private final int drawFramebuffer;
        private final int framebuffer;
        private final int pixelPackBuffer;
        private final int[] viewport;

        private GlStateSnapshot(int readFramebuffer, int drawFramebuffer, int framebuffer, int pixelPackBuffer, int[] viewport) {
            this.readFramebuffer = readFramebuffer;
            this.drawFramebuffer = drawFramebuffer;
            this.framebuffer = framebuffer;
            this.pixelPackBuffer = pixelPackBuffer;
            this.viewport = viewport;
        }

        private static GlStateSnapshot capture() {
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            return new GlStateSnapshot(
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING),
                    viewport
            );
        }

        private void restore() {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelPackBuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    // Double-buffered async readback: each call starts a read into one PBO and maps the
    // other, so the pixels returned are one frame behind and the first call returns null.
    private static final class PboReadback {
        /**
         * One shared instance; its state survives across captures so that each call can collect
         * the previous call's readback.
         */
        private static final PboReadback INSTANCE = new PboReadback();
        private static final int BYTES_PER_PIXEL = 4;

        private final int[] pbos = new int[2];
        private int width;
        private int height;
        private int byteSize;
        private int index;
        private boolean pending;
        private boolean disabled;

        /**
         * Binds the capture target for reading. A bind failure restores GL state and becomes an
         * IllegalStateException, which capturePixels turns into a permanent switch to screenshots.
         */
        private int[] capture(RenderTarget target, int width, int height) {
            ensure(width, height);
            GlStateSnapshot glState = GlStateSnapshot.capture();
            try {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frameBufferId(target));
            } catch (IOException exception) {
                glState.restore();
                throw new IllegalStateException("Could not bind Bodycam PBO readback target", exception);
            }
            try {
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbos[index]);
                // With a pack buffer bound, the last argument is an offset into that buffer, so
                // this queues the copy into pbos[index] instead of returning pixels now.
                GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);

                int[] pixels = null;
                if (pending) {
                    // The other buffer holds the readback queued on the previous call, so the
                    // pixels returned come from the frame before.
                    int readIndex = 1 - index;
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbos[readIndex]);
                    ByteBuffer mapped = GL15.glMapBuffer(GL21.GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY, byteSize, null);
                    if (mapped != null) {
                        pixels = new int[width * height];
                        // GL rows run bottom-up; flip them while packing to ABGR
                        for (int sourceY = 0; sourceY < height; sourceY++) {
                            // Row 0 of the GL data is the bottom row. With height 720, source row
                            // 0 becomes target row 719, and source row 719 becomes row 0.
                            int targetBase = (height - 1 - sourceY) * width;
                            int sourceBase = sourceY * width * BYTES_PER_PIXEL;
                            for (int x = 0; x < width; x++) {
                                int base = sourceBase + x * BYTES_PER_PIXEL;
                                int r = mapped.get(base) & 0xFF;
                                int g = mapped.get(base + 1) & 0xFF;
                                int b = mapped.get(base + 2) & 0xFF;
                                int a = mapped.get(base + 3) & 0xFF;
                                // Red ends up in the low byte and alpha in the high byte, the ABGR
                                // int layout that JpegEncoderState.encode converts from.
                                pixels[targetBase + x] = r | g << 8 | b << 16 | a << 24;
                            }
                        }
                        GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
                    }
                }

                // Swaps roles, so the next call reads into the buffer just mapped and maps the one
                // just filled.
                index = 1 - index;
                pending = true;
                return pixels;
            } finally {
                glState.restore();
            }
        }

        /**
         * Keeps both buffers while the size is unchanged. A resize frees them, allocates two new
         * ones and clears pending, so the first capture at the new size returns null.
         */
        private void ensure(int width, int height) {
            int newByteSize = width * height * BYTES_PER_PIXEL;
            if (pbos[0] != 0 && this.width == width && this.height == height && this.byteSize == newByteSize) {
                return;
            }

            release();
            this.width = width;
            this.height = height;
            this.byteSize = newByteSize;
            this.index = 0;
            this.pending = false;
            pbos[0] = GL15.glGenBuffers();
            pbos[1] = GL15.glGenBuffers();
            for (int pbo : pbos) {
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo);
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, newByteSize, GL15.GL_STREAM_READ);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        }

        private boolean disabled() {
            return disabled;
        }

        /**
         * Frees the buffers and sets a flag that capturePixels checks before each later capture.
         */
        private void disable() {
            this.disabled = true;
            release();
        }

        /**
         * Unbinds the pack buffer before deleting, and zeroes the ids and sizes so the next ensure
         * allocates fresh buffers.
         */
        private void release() {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            for (int i = 0; i < pbos.length; i++) {
                if (pbos[i] != 0) {
                    GL15.glDeleteBuffers(pbos[i]);
                    pbos[i] = 0;
                }
            }
            this.width = 0;
            this.height = 0;
            this.byteSize = 0;
            this.index = 0;
            this.pending = false;
        }
    }

    /**
     * Looks up RenderSystem.getDevice by name at call time; it is used only by frameBufferId's
     * getFbo fallback.
     */
    private static final class RenderSystemDevice {
        private static Object get() throws ReflectiveOperationException {
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
            return renderSystem.getMethod("getDevice").invoke(null);
        }
    }

    /**
     * Math.max(1, ...) keeps a zero maximum from giving scale 0. The result is at least 2 in each
     * dimension and never larger than the source.
     */
    private static int[] streamSize(int width, int height, int maxWidth, int maxHeight) {
        double scale = Math.min(1.0D, Math.min((double) Math.max(1, maxWidth) / width, (double) Math.max(1, maxHeight) / height));
        return new int[]{
                Math.max(2, (int) Math.round(width * scale)),
                Math.max(2, (int) Math.round(height * scale))
        };
    }

    /**
     * Returns the current id and advances it. Once the counter passes Integer.MAX_VALUE it becomes
     * negative, so it is reset to 1 and the next id after MAX_VALUE is 1.
     */
    private static int nextFrameId() {
        int result = nextFrameId++;
        if (nextFrameId <= 0) {
            nextFrameId = 1;
        }
        return result;
    }

    // Wrap-around safe comparison of frame ids
    private static boolean isNewer(int candidate, int current) {
        // Candidate 8 against current 7 gives 1, so it is newer; candidate 5 against 7 gives -2,
        // so it is not.
        return candidate != current && candidate - current > 0;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Writes one summary line per window of at least STATS_INTERVAL_MS. Rates divide by the actual
     * elapsed time: 150 captures over 5.0 s report 30 fps, and 1,000,000 encoded bytes over 5 s
     * report 1,600 kbps.
     */
    private static void logStats() {
        if (!statsEnabled()) {
            return;
        }

        long now = Util.getMillis();
        // The first call only starts the window, so the first report never divides by a time span
        // that began at zero.
        if (lastStatsMs == 0L) {
            lastStatsMs = now;
            return;
        }

        long elapsed = now - lastStatsMs;
        if (elapsed < STATS_INTERVAL_MS) {
            return;
        }
        lastStatsMs = now;
        double seconds = elapsed / 1000.0D;

        int captured = CAPTURED_FRAMES.getAndSet(0);
        int encoded = ENCODED_FRAMES.getAndSet(0);
        long encodedBytes = ENCODED_BYTES.getAndSet(0L);
        int chunks = RECEIVED_CHUNKS.getAndSet(0);
        long bytes = RECEIVED_BYTES.getAndSet(0L);
        int completed = COMPLETED_FRAMES.getAndSet(0);
        int decoded = DECODED_FRAMES.getAndSet(0);
        int uploaded = UPLOADED_FRAMES.getAndSet(0);

        PlayerViewMod.LOGGER.info(
                "Player View JPEG stats: capture={} fps, encode={} fps {} kbps avg={} KB q={}%, receive={} chunks/s {} kbps, complete={} fps, decode={} fps, display={} fps",
                Math.round(captured / seconds),
                Math.round(encoded / seconds),
                Math.round(encodedBytes * 8.0D / seconds / 1000.0D),
                encoded == 0 ? 0L : Math.round(encodedBytes / 1024.0D / encoded),
                Math.round(jpegQuality * 100.0F),
                Math.round(chunks / seconds),
                Math.round(bytes * 8.0D / seconds / 1000.0D),
                Math.round(completed / seconds),
                Math.round(decoded / seconds),
                Math.round(uploaded / seconds)
        );
    }

    /**
     * Enabled by the playerview.debugStats system property or by the client config's debugStats
     * flag.
     */
    private static boolean statsEnabled() {
        return Boolean.getBoolean("playerview.debugStats") || PlayerViewClientConfig.get().debugStats;
    }

    /**
     * Centers the text with integer division: a 50 px wide label in a 160 px panel starts at x +
     * 55.
     */
    private static void drawCentered(GuiGraphics graphics, Component text, int x, int y, int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        int textX = x + (width - minecraft.font.width(text)) / 2;
        int textY = y + (height - minecraft.font.lineHeight) / 2;
        graphics.drawString(minecraft.font, text, textX, textY, 0xFFAAAAAA, true);
    }

    private static void drawRecordingIndicator(GuiGraphics graphics, int x, int y, int width) {
        // floorMod keeps the phase in 0–2,999. At 7,500 ms the phase is 1,500, so REC is shown; at
        // 8,200 ms it is 2,200, so it is hidden.
        long blinkTime = Math.floorMod(Util.getMillis(), REC_BLINK_PERIOD_MS);
        if (blinkTime >= REC_VISIBLE_MS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        String text = "REC";
        int dotSize = 4;
        int gap = 4;
        int textWidth = minecraft.font.width(text);
        // The dot sits 7 px in from the panel's right edge, with the text to its left after a 4 px
        // gap. The dot is 2 px lower than the text so they line up roughly.
        int dotX = x + width - dotSize - 7;
        int textX = dotX - gap - textWidth;
        int textY = y + 3;
        int dotY = y + 5;

        graphics.drawString(minecraft.font, text, textX, textY, 0xFFFF2020, true);
        graphics.fill(dotX, dotY, dotX + dotSize, dotY + dotSize, 0xFFFF2020);
    }
}
