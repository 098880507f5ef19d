// Stand-in for Minecraft 1.20.1's KeyMapping (with Forge's conflict-context constructor).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type inputType, int keyCode, String category) {
        // keyConflictContext is ignored, so no key conflicts are resolved; Forge's constructor
        // stores it.
        this.name = name;
        this.key = inputType.getOrCreate(keyCode);
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** Counts a press for every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL.values()) {
                if (mapping.key == key) {
                    mapping.clickCount++;
                }
            }
        }
    }

    public boolean consumeClick() {
        synchronized (ALL) {
            if (clickCount == 0) {
                return false;
            }
            clickCount--;
            return true;
        }
    }

    public String getCategory() {
        return category;
    }
}
