/*
 * Builds resource ids in this mod's namespace without naming the id class at compile time. It
 * resolves that class as ResourceLocation or, failing that, Identifier, and caches the class it
 * finds.
 */
package com.LorsaFen.playerview;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PlayerViewResource {
    private static Class<?> identifierClass;

    private PlayerViewResource() {
    }

    /**
     * Prefers the static fromNamespaceAndPath factory and uses the public two-String constructor
     * only when that factory is missing. Example: location("foo") yields an id with namespace
     * playerview and path foo. Any other failure becomes IllegalStateException.
     */
    public static Object location(String path) {
        try {
            Method factory = identifierClass().getMethod("fromNamespaceAndPath", String.class, String.class);
            return factory.invoke(null, PlayerViewMod.MOD_ID, path);
        } catch (NoSuchMethodException ignored) {
            try {
                return identifierClass().getConstructor(String.class, String.class)
                        .newInstance(PlayerViewMod.MOD_ID, path);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not create Bodycam resource id " + path, exception);
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not create Bodycam resource id " + path, exception);
        }
    }

    /**
     * The lookup result is stored in identifierClass, so later calls skip Class.forName. If
     * neither class exists it throws and nothing is cached, so the next call tries again.
     */
    public static Class<?> identifierClass() {
        Class<?> cached = identifierClass;
        if (cached != null) {
            return cached;
        }

        try {
            cached = Class.forName("net.minecraft.resources.ResourceLocation");
        } catch (ClassNotFoundException ignored) {
            try {
                cached = Class.forName("net.minecraft.resources.Identifier");
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException("Could not find Minecraft resource identifier class", exception);
            }
        }

        identifierClass = cached;
        return cached;
    }
}
