/*
 * Opens a native file chooser through LWJGL's tinyfd binding on a background thread, filtered
 * either to common image types or to PNG only. The returned path is normalised and must be a
 * regular file with an allowed extension. Only then is it handed to the callback, on the client
 * thread through Minecraft.execute. A cancelled dialog, a rejected file or any thrown error leads
 * only to a return or a log entry.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class PlayerViewFileDialog {
    private static final String[] IMAGE_FILTERS = {"*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif"};
    private static final String[] PNG_FILTERS = {"*.png"};
    private static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "bmp", "gif");
    private static final Set<String> PNG_EXTENSIONS = Set.of("png");

    private PlayerViewFileDialog() {
    }

    public static void chooseImage(Consumer<String> onSelected) {
        choose("Bodycam: choose an image or GIF", IMAGE_FILTERS, "Images (*.png, *.jpg, *.jpeg, *.bmp, *.gif)", IMAGE_EXTENSIONS, onSelected);
    }

    public static void chooseCameraFrame(Consumer<String> onSelected) {
        choose("Bodycam: choose a PNG camera frame", PNG_FILTERS, "PNG frame (*.png)", PNG_EXTENSIONS, onSelected);
    }

    private static void choose(String title, String[] filterPatterns, String filterDescription, Set<String> allowedExtensions, Consumer<String> onSelected) {
        Minecraft minecraft = Minecraft.getInstance();
        // A daemon thread, so an open dialog does not keep the JVM running at exit.
        Thread dialogThread = new Thread(() -> openImageDialog(minecraft, title, filterPatterns, filterDescription, allowedExtensions, onSelected), "Bodycam Native File Dialog");
        dialogThread.setDaemon(true);
        dialogThread.start();
    }

    public static boolean isImagePath(Path path) {
        return hasAllowedExtension(path, IMAGE_EXTENSIONS);
    }

    private static boolean hasAllowedExtension(Path path, Set<String> allowedExtensions) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // The check ignores case: "shot.PNG" passes, while "shot." and "png" with no dot fail.
        return dot >= 0 && dot < name.length() - 1 && allowedExtensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static void openImageDialog(Minecraft minecraft, String title, String[] filterPatterns, String filterDescription, Set<String> allowedExtensions, Consumer<String> onSelected) {
        try {
            // The UTF-8 filter strings and the pointer buffer live on this stack until the block
            // ends, which is after the dialog call that reads them.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(filterPatterns.length);
                for (String filter : filterPatterns) {
                    filters.put(stack.UTF8(filter));
                }
                // flip sets position 0 and the limit to the number of filters written, so the
                // native call sees exactly those entries.
                filters.flip();

                Path gameDirectory = minecraft.gameDirectory.toPath().toAbsolutePath().normalize();
                Path screenshots = gameDirectory.resolve("screenshots");
                // Starts in the screenshots folder when it exists, otherwise in the game
                // directory.
                String initialPath = Files.isDirectory(screenshots) ? screenshots.toString() : gameDirectory.toString();

                String selected = TinyFileDialogs.tinyfd_openFileDialog(title, initialPath, filters, filterDescription, false);
                // A null result means the dialog was cancelled.
                if (selected == null || selected.isBlank()) {
                    return;
                }

                Path path = Path.of(selected).toAbsolutePath().normalize();
                // The returned path is checked again here; the dialog's filter alone is not relied
                // on.
                if (!Files.isRegularFile(path) || !hasAllowedExtension(path, allowedExtensions)) {
                    PlayerViewMod.LOGGER.warn("Bodycam ignored unsupported image selection: {}", path);
                    return;
                }

                // The callback runs on the client thread, not on the dialog thread.
                minecraft.execute(() -> onSelected.accept(path.toString()));
            }
        } catch (Throwable throwable) {
            PlayerViewMod.LOGGER.error("Could not open the Bodycam native image chooser", throwable);
        }
    }
}
