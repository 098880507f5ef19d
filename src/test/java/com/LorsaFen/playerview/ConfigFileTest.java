/*
 * Checks that a client config saved with setAndSave reads back the same, that an older single
 * customText entry becomes one overlay, and that unreadable or out-of-range values fall back or
 * are clamped. Each test starts from TestGame.fresh() and gets a new read of the file through
 * reload.
 */
package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.LorsaFen.playerview.client.PlayerViewClientConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConfigFileTest {
    @Test
    void valuesOverlaysAndBlockedViewersSurviveSaveAndLoad() throws Exception {
        TestGame.fresh();
        PlayerViewClientConfig config = PlayerViewClientConfig.defaults();
        config.cameraX = 40;
        config.cameraWidth = 320;
        config.fullscreenCamera = true;
        config.noSignalText = "Away";
        config.streamFps = 30;
        config.overlays.add(PlayerViewClientConfig.OverlayElement.text("Hi", -20, 130));
        UUID blocked = UUID.randomUUID();
        // The loaded set must hold exactly this one id, so any leftover blocked viewer would fail
        // the check below.
        config.setViewerBlocked(blocked, true);
        PlayerViewClientConfig.setAndSave(config);

        PlayerViewClientConfig loaded = reload();
        assertEquals(40, loaded.cameraX);
        assertEquals(320, loaded.cameraWidth);
        assertEquals(true, loaded.fullscreenCamera);
        assertEquals("Away", loaded.noSignalText);
        assertEquals(30, loaded.streamFps);
        assertEquals(1, loaded.overlays.size());
        assertEquals("Hi", loaded.overlays.get(0).text);
        assertEquals(-20, loaded.overlays.get(0).x);
        assertEquals(Set.of(blocked), loaded.blockedViewers);
    }

    @Test
    void anOldCustomTextBecomesOneOverlay() throws Exception {
        TestGame.fresh();
        // The file has only the older customText keys and no overlay.count, yet loading yields one
        // overlay with that text and position.
        Files.write(TestGame.configFile(), List.of("customText=Live", "customTextX=5", "customTextY=118"));
        PlayerViewClientConfig loaded = reload();
        assertEquals(1, loaded.overlays.size());
        assertEquals("Live", loaded.overlays.get(0).text);
        assertEquals(5, loaded.overlays.get(0).x);
        assertEquals(118, loaded.overlays.get(0).y);
    }

    @Test
    void readsAreClampedAndBadValuesFallBack() throws Exception {
        TestGame.fresh();
        UUID kept = UUID.randomUUID();
        // Traced against the checks below: abc gives the default, the padded 12 is trimmed to 12,
        // width 50 rises to 80, yes reads as false, fps 120 drops to 60, width 0 becomes 1280 and
        // height 4000 drops to 1080.
        Files.write(TestGame.configFile(), List.of(
                "cameraX=abc", "cameraY= 12 ", "cameraWidth=50", "fullscreenCamera=yes", "streamFps=120",
                "streamWidth=0", "streamHeight=4000", "overlay.count=3", "overlay.0.type=image",
                "overlay.1.text=A", "overlay.1.width=1", "overlay.2.x=99999", "blockedViewers=nonsense," + kept));
        PlayerViewClientConfig loaded = reload();
        assertEquals(PlayerViewClientConfig.DEFAULT_CAMERA_X, loaded.cameraX);
        assertEquals(12, loaded.cameraY);
        assertEquals(80, loaded.cameraWidth);
        assertFalse(loaded.fullscreenCamera);
        assertEquals(60, loaded.streamFps);
        assertEquals(1280, loaded.streamWidth);
        assertEquals(1080, loaded.streamHeight);
        // overlay.count says 3 but two remain: the image entry 0 is not kept, so text entry 1
        // moves to index 0 with its width raised from 1 to 8, and entry 2 becomes index 1 with x
        // cut from 99999 to 4096.
        assertEquals(2, loaded.overlays.size());
        assertEquals("A", loaded.overlays.get(0).text);
        assertEquals(8, loaded.overlays.get(0).width);
        assertEquals(4096, loaded.overlays.get(1).x);
        // The unreadable nonsense entry is skipped and the valid id after it is still read.
        assertEquals(Set.of(kept), loaded.blockedViewers);
        // The defaults and their copy start with no overlays whatever the loaded file held.
        assertEquals(0, PlayerViewClientConfig.defaults().copy().overlays.size());
    }

    /**
     * Reads the file again, as the next game start does.
     */
    private static PlayerViewClientConfig reload() throws ReflectiveOperationException {
        // loaded is a static flag, so it is set with a null target; once it is false the next get
        // reads the file again.
        Field loaded = PlayerViewClientConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        return PlayerViewClientConfig.get();
    }
}
