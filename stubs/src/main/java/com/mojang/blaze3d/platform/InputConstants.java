// Stand-in for Minecraft 1.20.1's InputConstants.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public synchronized Key getOrCreate(int value) {
            // Names each key by prefix and raw code, whereas Minecraft names keyboard keys by
            // label, such as key.keyboard.a, and numbers mouse buttons from 1.
            return map.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
