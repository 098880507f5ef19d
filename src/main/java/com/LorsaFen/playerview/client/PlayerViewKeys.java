/*
 * Builds five key mappings when the class is initialised and adds them to
 * RegisterKeyMappingsEvent. The category is resolved once and cached. It is a KeyMapping$Category
 * registered under the playerview id, MISC when that registration throws, or the plain category
 * string when the Category class does not exist. key() then picks the KeyMapping constructor that
 * fits that category's type.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewResource;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class PlayerViewKeys {
    private static final String CATEGORY = "key.categories.playerview";
    /**
     * Declared above the constants without initialisers, so the constants' key() calls, which run
     * in declaration order during class initialisation, see and update this field and nextOrder.
     */
    private static Object keyCategory;
    /**
     * Incremented as its argument is evaluated, before the six-argument constructor is looked up,
     * so it advances even when that constructor is missing. On that path TOGGLE through FULLSCREEN
     * get orders 0 to 4.
     */
    private static int nextOrder;

    public static final KeyMapping TOGGLE = key("key.playerview.toggle", GLFW.GLFW_KEY_V);
    public static final KeyMapping NEXT = key("key.playerview.next", GLFW.GLFW_KEY_RIGHT_BRACKET);
    public static final KeyMapping PREVIOUS = key("key.playerview.previous", GLFW.GLFW_KEY_LEFT_BRACKET);
    public static final KeyMapping SETTINGS = key("key.playerview.settings", GLFW.GLFW_KEY_O);
    public static final KeyMapping FULLSCREEN = key("key.playerview.fullscreen", GLFW.GLFW_KEY_P);

    private PlayerViewKeys() {
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        register(event);
    }

    /**
     * Ignores any event that is not a RegisterKeyMappingsEvent.
     */
    public static void registerKeys(Object event) {
        if (event instanceof RegisterKeyMappingsEvent keyEvent) {
            register(keyEvent);
        }
    }

    private static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE);
        event.register(NEXT);
        event.register(PREVIOUS);
        event.register(SETTINGS);
        event.register(FULLSCREEN);
    }

    /**
     * A String category uses the five-argument constructor with the IN_GAME conflict context.
     * Otherwise the six-argument constructor with category and order is tried, and if construct
     * reports failure the four-argument one without a conflict context is used. Any exception here
     * escapes a static initialiser, which fails class initialisation.
     */
    private static KeyMapping key(String name, int keyCode) {
        Object category = keyCategory();
        try {
            Class<?> conflictContextClass = Class.forName("net.minecraftforge.client.settings.IKeyConflictContext");
            if (category instanceof String categoryName) {
                return construct(name, keyCode,
                        new Class<?>[]{String.class, conflictContextClass, InputConstants.Type.class, int.class, String.class},
                        name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, keyCode, categoryName);
            }

            Class<?> categoryClass = category.getClass();
            try {
                return construct(name, keyCode,
                        new Class<?>[]{String.class, conflictContextClass, InputConstants.Type.class, int.class, categoryClass, int.class},
                        name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, keyCode, category, nextOrder++);
            } catch (IllegalStateException ignored) {
                return construct(name, keyCode,
                        new Class<?>[]{String.class, InputConstants.Type.class, int.class, categoryClass},
                        name, InputConstants.Type.KEYSYM, keyCode, category);
            }
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Could not create Bodycam key mapping " + name, exception);
        }
    }

    /**
     * Needs an exact public constructor match for the given parameter types; every reflective
     * failure is wrapped in IllegalStateException, which is what key() catches to fall back.
     */
    private static KeyMapping construct(String name, int keyCode, Class<?>[] parameterTypes, Object... arguments) {
        try {
            return KeyMapping.class.getConstructor(parameterTypes).newInstance(arguments);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not create Bodycam key mapping " + name + " (" + keyCode + ")", exception);
        }
    }

    /**
     * The cached value is returned once set, so Category.register runs at most once after it
     * succeeds. A failure that throws IllegalStateException caches nothing.
     */
    private static Object keyCategory() {
        Object category = keyCategory;
        if (category != null) {
            return category;
        }

        try {
            Class<?> categoryClass = Class.forName("net.minecraft.client.KeyMapping$Category");
            try {
                category = categoryClass.getMethod("register", PlayerViewResource.identifierClass())
                        .invoke(null, PlayerViewResource.location("playerview"));
            } catch (InvocationTargetException exception) {
                category = categoryClass.getField("MISC").get(null);
            }
        } catch (ClassNotFoundException exception) {
            category = CATEGORY;
        } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException exception) {
            throw new IllegalStateException("Could not create Bodycam key mapping category", exception);
        }

        keyCategory = category;
        return category;
    }
}
