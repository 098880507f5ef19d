/*
 * Holds the client's Player View settings as one shared instance, read lazily from
 * config/playerview-client.properties in the game directory and written back as a whole. get()
 * loads the file on first use. setAndSave replaces the shared instance with a clamped copy, saves
 * it, and marks the file as loaded, so an unread file can no longer overwrite it. Every value
 * passes through clamp() after load and on copy, which corrects out-of-range numbers, null strings
 * and null collections. Overlays are stored as numbered overlay.N.* keys, and the customText
 * setting is turned into a text overlay when no overlay list was saved.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class PlayerViewClientConfig {
    /**
     * Defaults for a new or unreadable config. The RECOMMENDED_ values also replace non-positive
     * stream settings in clampFps and its siblings.
     */
    public static final int DEFAULT_CAMERA_X = 8;
    public static final int DEFAULT_CAMERA_Y = 8;
    public static final int DEFAULT_CAMERA_WIDTH = 200;
    public static final boolean DEFAULT_FULLSCREEN_CAMERA = false;
    public static final boolean DEFAULT_SHOW_NAME = true;
    public static final String DEFAULT_CUSTOM_TEXT = "";
    public static final int DEFAULT_CUSTOM_TEXT_X = 5;
    public static final int DEFAULT_CUSTOM_TEXT_Y = 118;
    public static final String DEFAULT_NO_SIGNAL_TEXT = "";
    public static final boolean DEFAULT_DEBUG_STATS = false;
    public static final int RECOMMENDED_FPS = 24;
    public static final int RECOMMENDED_STREAM_WIDTH = 1280;
    public static final int RECOMMENDED_STREAM_HEIGHT = 720;

    private static final String CONFIG_FILE_NAME = "playerview-client.properties";
    /**
     * Replaced by load() on the first get() and by every setAndSave.
     */
    private static PlayerViewClientConfig instance = defaults();
    /**
     * Set before reading, so a failed read is not retried during this session.
     */
    private static boolean loaded;

    public int cameraX = DEFAULT_CAMERA_X;
    public int cameraY = DEFAULT_CAMERA_Y;
    public int cameraWidth = DEFAULT_CAMERA_WIDTH;
    public boolean fullscreenCamera = DEFAULT_FULLSCREEN_CAMERA;
    public boolean showName = DEFAULT_SHOW_NAME;
    public String customText = DEFAULT_CUSTOM_TEXT;
    public int customTextX = DEFAULT_CUSTOM_TEXT_X;
    public int customTextY = DEFAULT_CUSTOM_TEXT_Y;
    public String noSignalText = DEFAULT_NO_SIGNAL_TEXT;
    public boolean debugStats = DEFAULT_DEBUG_STATS;
    public int streamFps = RECOMMENDED_FPS;
    public int streamWidth = RECOMMENDED_STREAM_WIDTH;
    public int streamHeight = RECOMMENDED_STREAM_HEIGHT;
    /**
     * Only TEXT overlays survive clamp(); their order is kept and saved as overlay indices.
     */
    public List<OverlayElement> overlays = new ArrayList<>();
    /**
     * Viewer UUIDs the user has blocked, persisted as a comma-separated list.
     */
    public Set<UUID> blockedViewers = new HashSet<>();

    private PlayerViewClientConfig() {
    }

    /**
     * Returns the shared object itself, not a copy, so edits to its fields reach the instance but
     * are written to disk only by setAndSave.
     */
    public static PlayerViewClientConfig get() {
        load();
        return instance;
    }

    public static PlayerViewClientConfig defaults() {
        return new PlayerViewClientConfig();
    }

    /**
     * Stores a copy, so later changes to the caller's object do not affect the saved settings.
     * Setting loaded here stops a later get() from reading the file over these values, and a
     * failed save is only logged.
     */
    public static void setAndSave(PlayerViewClientConfig config) {
        instance = config.copy();
        instance.clamp();
        loaded = true;
        save();
    }

    /**
     * Copies overlays element by element and gives blockedViewers a new set, so editing the copy's
     * lists leaves this object unchanged. Strings and UUIDs are shared because they are immutable.
     * The result is clamped before it is returned.
     */
    public PlayerViewClientConfig copy() {
        PlayerViewClientConfig copy = new PlayerViewClientConfig();
        copy.cameraX = this.cameraX;
        copy.cameraY = this.cameraY;
        copy.cameraWidth = this.cameraWidth;
        copy.fullscreenCamera = this.fullscreenCamera;
        copy.showName = this.showName;
        copy.customText = this.customText;
        copy.customTextX = this.customTextX;
        copy.customTextY = this.customTextY;
        copy.noSignalText = this.noSignalText;
        copy.debugStats = this.debugStats;
        copy.streamFps = this.streamFps;
        copy.streamWidth = this.streamWidth;
        copy.streamHeight = this.streamHeight;
        copy.overlays = new ArrayList<>();
        for (OverlayElement overlay : this.overlays) {
            copy.overlays.add(overlay.copy());
        }
        copy.blockedViewers = new HashSet<>(this.blockedViewers);
        copy.clamp();
        return copy;
    }

    public boolean isViewerBlocked(UUID viewerId) {
        return blockedViewers.contains(viewerId);
    }

    /**
     * Adding an id already in the set, or removing one that is absent, changes nothing. The change
     * is not saved until setAndSave.
     */
    public void setViewerBlocked(UUID viewerId, boolean blocked) {
        if (blocked) {
            blockedViewers.add(viewerId);
        } else {
            blockedViewers.remove(viewerId);
        }
    }

    /**
     * A non-positive value means unset and becomes 24 before clamping to 5..60; for example 0
     * gives 24, 3 gives 5 and 90 gives 60.
     */
    public static int clampFps(int value) {
        return clamp(value <= 0 ? RECOMMENDED_FPS : value, 5, 60);
    }

    /**
     * Same rule with 1280 as default and 320..1920 as range; for example -1 gives 1280 and 4000
     * gives 1920.
     */
    public static int clampStreamWidth(int value) {
        return clamp(value <= 0 ? RECOMMENDED_STREAM_WIDTH : value, 320, 1920);
    }

    /**
     * Default 720 and range 180..1080; for example 100 gives 180.
     */
    public static int clampStreamHeight(int value) {
        return clamp(value <= 0 ? RECOMMENDED_STREAM_HEIGHT : value, 180, 1080);
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;

        // When the file is missing or cannot be read, the defaults stay. Each key also falls back
        // to its default when it is absent or malformed.
        Path path = configPath();
        PlayerViewClientConfig config = defaults();
        boolean overlaysStored = false;
        if (Files.isRegularFile(path)) {
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
                config.cameraX = readInt(properties, "cameraX", config.cameraX);
                config.cameraY = readInt(properties, "cameraY", config.cameraY);
                config.cameraWidth = readInt(properties, "cameraWidth", config.cameraWidth);
                config.fullscreenCamera = readBoolean(properties, "fullscreenCamera", config.fullscreenCamera);
                config.showName = readBoolean(properties, "showName", config.showName);
                // Text values are taken verbatim, without the trimming applied to numbers.
                config.customText = properties.getProperty("customText", config.customText);
                config.customTextX = readInt(properties, "customTextX", config.customTextX);
                config.customTextY = readInt(properties, "customTextY", config.customTextY);
                config.noSignalText = properties.getProperty("noSignalText", config.noSignalText);
                config.debugStats = readBoolean(properties, "debugStats", config.debugStats);
                config.streamFps = readInt(properties, "streamFps", config.streamFps);
                config.streamWidth = readInt(properties, "streamWidth", config.streamWidth);
                config.streamHeight = readInt(properties, "streamHeight", config.streamHeight);
                config.overlays = readOverlays(properties);
                // Records whether an overlay list was ever saved, even an empty one, for the
                // migration below.
                overlaysStored = properties.containsKey("overlay.count");
                config.blockedViewers = readUuids(properties, "blockedViewers");
            } catch (IOException exception) {
                PlayerViewMod.LOGGER.warn("Could not load Player View client config", exception);
            }
        }

        // With no overlays stored, a non-blank customText becomes one text overlay at
        // customTextX/customTextY. customText itself is kept, and once overlays are saved, even
        // none, this branch no longer runs.
        if (!overlaysStored && config.overlays.isEmpty() && config.customText != null && !config.customText.trim().isEmpty()) {
            // The migrated overlay keeps the constructor's 120 by 12 size.
            config.overlays.add(OverlayElement.text(config.customText, config.customTextX, config.customTextY));
        }

        // Clamping runs on the result whether or not a file was read.
        config.clamp();
        instance = config;
    }

    /**
     * Writes every field of the shared instance and replaces the whole file. A failure to create
     * the config directory or to write is logged, and the in-memory settings stay as they are.
     */
    private static void save() {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            Properties properties = new Properties();
            properties.setProperty("cameraX", Integer.toString(instance.cameraX));
            properties.setProperty("cameraY", Integer.toString(instance.cameraY));
            properties.setProperty("cameraWidth", Integer.toString(instance.cameraWidth));
            properties.setProperty("fullscreenCamera", Boolean.toString(instance.fullscreenCamera));
            properties.setProperty("showName", Boolean.toString(instance.showName));
            properties.setProperty("customText", instance.customText == null ? "" : instance.customText);
            properties.setProperty("customTextX", Integer.toString(instance.customTextX));
            properties.setProperty("customTextY", Integer.toString(instance.customTextY));
            properties.setProperty("noSignalText", instance.noSignalText == null ? "" : instance.noSignalText);
            properties.setProperty("debugStats", Boolean.toString(instance.debugStats));
            properties.setProperty("streamFps", Integer.toString(instance.streamFps));
            properties.setProperty("streamWidth", Integer.toString(instance.streamWidth));
            properties.setProperty("streamHeight", Integer.toString(instance.streamHeight));
            // Written as comma-separated UUIDs in the set's iteration order, the format readUuids
            // reads back.
            properties.setProperty("blockedViewers", String.join(",", instance.blockedViewers.stream().map(UUID::toString).toList()));

            // overlay.count is always written, even as 0, so the customText migration in load()
            // does not recreate an overlay the user deleted.
            properties.setProperty("overlay.count", Integer.toString(instance.overlays.size()));
            for (int i = 0; i < instance.overlays.size(); i++) {
                OverlayElement overlay = instance.overlays.get(i);
                String prefix = "overlay." + i + ".";
                // The type is stored in lowercase, so TEXT becomes text, matching the
                // case-insensitive check in readOverlays.
                properties.setProperty(prefix + "type", overlay.type.name().toLowerCase(Locale.ROOT));
                properties.setProperty(prefix + "x", Integer.toString(overlay.x));
                properties.setProperty(prefix + "y", Integer.toString(overlay.y));
                properties.setProperty(prefix + "width", Integer.toString(overlay.width));
                properties.setProperty(prefix + "height", Integer.toString(overlay.height));
                properties.setProperty(prefix + "text", overlay.text == null ? "" : overlay.text);
                properties.setProperty(prefix + "visible", Boolean.toString(overlay.visible));
            }

            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Player View client settings");
            }
        } catch (IOException exception) {
            PlayerViewMod.LOGGER.warn("Could not save Player View client config", exception);
        }
    }

    /**
     * Resolved on each call from the client's game directory as
     * <gameDir>/config/playerview-client.properties.
     */
    private static Path configPath() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve(CONFIG_FILE_NAME);
    }

    /**
     * Brings every field into range in place: camera position 0..4096, camera width 80..800,
     * custom text position -512..2048, and stream values through the public clamp helpers. Null
     * strings become empty and null collections become new empty ones.
     */
    private void clamp() {
        this.cameraX = clamp(this.cameraX, 0, 4096);
        this.cameraY = clamp(this.cameraY, 0, 4096);
        this.cameraWidth = clamp(this.cameraWidth, 80, 800);
        this.customText = this.customText == null ? "" : this.customText;
        this.customTextX = clamp(this.customTextX, -512, 2048);
        this.customTextY = clamp(this.customTextY, -512, 2048);
        this.noSignalText = this.noSignalText == null ? "" : this.noSignalText;
        this.streamFps = clampFps(this.streamFps);
        this.streamWidth = clampStreamWidth(this.streamWidth);
        this.streamHeight = clampStreamHeight(this.streamHeight);
        if (this.overlays == null) {
            this.overlays = new ArrayList<>();
        }
        if (this.blockedViewers == null) {
            this.blockedViewers = new HashSet<>();
        }
        // Drops null entries and any overlay whose type is not TEXT, including a null type, before
        // the remaining ones are clamped.
        this.overlays.removeIf(overlay -> overlay == null || overlay.type != OverlayType.TEXT);
        for (OverlayElement overlay : this.overlays) {
            overlay.clamp();
        }
    }

    private static List<OverlayElement> readOverlays(Properties properties) {
        // Reads overlay.0 up to overlay.(count-1), with count limited to 0..512, so
        // overlay.count=1000 reads 512 entries. A missing type counts as text and other types are
        // skipped, so the list can be shorter than count. Missing fields keep the constructor
        // defaults.
        int count = Math.max(0, Math.min(512, readInt(properties, "overlay.count", 0)));
        List<OverlayElement> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String prefix = "overlay." + i + ".";
            String typeValue = properties.getProperty(prefix + "type", "text");
            if ("text".equalsIgnoreCase(typeValue.trim())) {
                OverlayElement overlay = new OverlayElement(OverlayType.TEXT);
                overlay.x = readInt(properties, prefix + "x", overlay.x);
                overlay.y = readInt(properties, prefix + "y", overlay.y);
                overlay.width = readInt(properties, prefix + "width", overlay.width);
                overlay.height = readInt(properties, prefix + "height", overlay.height);
                overlay.text = properties.getProperty(prefix + "text", overlay.text);
                overlay.visible = readBoolean(properties, prefix + "visible", overlay.visible);
                overlay.clamp();
                result.add(overlay);
            }
        }
        return result;
    }

    /**
     * Comma-separated ids; blank entries and malformed ids are skipped.
     */
    private static Set<UUID> readUuids(Properties properties, String key) {
        Set<UUID> result = new HashSet<>();
        // split on an empty value yields one empty string, which the blank check drops. Entries
        // are trimmed, so spaces after commas are accepted.
        for (String value : properties.getProperty(key, "").split(",")) {
            try {
                if (!value.isBlank()) {
                    result.add(UUID.fromString(value.trim()));
                }
            } catch (IllegalArgumentException exception) {
                // Not an id; left out.
            }
        }
        return result;
    }

    /**
     * A missing key parses the fallback's own text and so returns the fallback. Surrounding
     * whitespace is trimmed, and a non-number such as 12px also returns the fallback.
     */
    private static int readInt(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Only a missing key uses the fallback. Any present value other than true, ignoring case,
     * reads as false, so yes gives false.
     */
    private static boolean readBoolean(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /**
     * Bounds value to min..max; for example clamp(900, 80, 800) gives 800 and clamp(-5, 0, 4096)
     * gives 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public enum OverlayType {
        TEXT
    }

    /**
     * One positioned overlay entry whose public fields are brought into range by clamp().
     */
    public static final class OverlayElement {
        public OverlayType type;
        public int x;
        public int y;
        public int width;
        public int height;
        public String text;
        public boolean visible = true;

        /**
         * A new overlay sits at 8,8, is 120 by 12, and starts with empty text and visible.
         */
        public OverlayElement(OverlayType type) {
            this.type = type;
            this.x = 8;
            this.y = 8;
            this.width = 120;
            this.height = 12;
            this.text = "";
        }

        /**
         * Null text becomes empty. The position is stored as given and is only clamped later by
         * clamp() or copy().
         */
        public static OverlayElement text(String text, int x, int y) {
            OverlayElement overlay = new OverlayElement(OverlayType.TEXT);
            overlay.text = text == null ? "" : text;
            overlay.x = x;
            overlay.y = y;
            return overlay;
        }

        public OverlayElement copy() {
            // The type is copied through the constructor, and the clamp below turns a null type
            // into TEXT.
            OverlayElement copy = new OverlayElement(this.type);
            copy.x = this.x;
            copy.y = this.y;
            copy.width = this.width;
            copy.height = this.height;
            copy.text = this.text;
            copy.visible = this.visible;
            copy.clamp();
            return copy;
        }

        private void clamp() {
            if (this.type == null) {
                this.type = OverlayType.TEXT;
            }
            // Position may range from -2048 to 4096, and width and height from 8 to 2048 each.
            this.x = PlayerViewClientConfig.clamp(this.x, -2048, 4096);
            this.y = PlayerViewClientConfig.clamp(this.y, -2048, 4096);
            this.width = PlayerViewClientConfig.clamp(this.width, 8, 2048);
            this.height = PlayerViewClientConfig.clamp(this.height, 8, 2048);
            this.text = this.text == null ? "" : this.text;
        }
    }
}
