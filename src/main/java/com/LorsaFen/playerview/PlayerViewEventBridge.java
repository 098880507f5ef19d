/*
 * Subscribes Consumer<Object> listeners to Forge events named only by class name, so no event type
 * is linked at compile time and several bus layouts can be tried through reflection.
 * registerForgeEvent tries a public static BUS field on the event class, then on its $Post and
 * $Pre nested classes, and finally the global MinecraftForge.EVENT_BUS. registerModEvent goes
 * through the mod loading context's bus instead. Both report success as a boolean and log the
 * reflective failures they catch, so callers can try another event when one registration returns
 * false.
 */
package com.LorsaFen.playerview;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

public final class PlayerViewEventBridge {
    private PlayerViewEventBridge() {
    }

    /**
     * Returns false without logging when the event class is absent, and true as soon as one bus
     * accepts the listener. Example: for a name X with no BUS field but a nested X$Post that has
     * one, the listener goes on X$Post's bus and X$Pre is never tried.
     */
    public static boolean registerForgeEvent(String eventClassName, Consumer<Object> listener) {
        Class<?> eventClass = classOrNull(eventClassName);
        if (eventClass == null) {
            return false;
        }

        if (registerStaticBus(eventClass, listener)) {
            return true;
        }

        // The plain class is tried first, and $Post is checked before $Pre, so an event that has
        // both only ever gets the Post registration.
        for (String variantName : List.of(eventClassName + "$Post", eventClassName + "$Pre")) {
            Class<?> variantClass = classOrNull(variantName);
            if (variantClass != null && registerStaticBus(variantClass, listener)) {
                return true;
            }
        }

        // Last resort is the global Forge bus. registerLegacyBus signals failure with
        // IllegalStateException, which is why that exception is in the catch list here.
        try {
            Class<?> forgeClass = Class.forName("net.minecraftforge.common.MinecraftForge");
            Object eventBus = forgeClass.getField("EVENT_BUS").get(null);
            registerLegacyBus(eventBus, eventClass, listener);
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalStateException exception) {
            PlayerViewMod.LOGGER.warn("Could not register Bodycam Forge event {}", eventClassName, exception);
            return false;
        }
    }

    public static boolean registerModEvent(String eventClassName, Consumer<Object> listener) {
        Class<?> eventClass = classOrNull(eventClassName);
        if (eventClass == null) {
            return false;
        }

        // Both paths start from the static get() of the mod loading context. If getModEventBus
        // does not exist, the inner catch switches to the bus group form.
        try {
            Class<?> contextClass = Class.forName("net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext");
            Object context = contextClass.getMethod("get").invoke(null);

            try {
                Object modEventBus = contextClass.getMethod("getModEventBus").invoke(context);
                registerLegacyBus(modEventBus, eventClass, listener);
                return true;
            } catch (NoSuchMethodException ignored) {
                // No getModEventBus: register through the event's bus in the mod BusGroup instead.
                Object busGroup = contextClass.getMethod("getModBusGroup").invoke(context);
                // The event class must offer a static getBus(BusGroup), and the bus it returns
                // takes the listener through addListener(Consumer). Any exception here falls to
                // the outer catch, so this path also logs and returns false.
                Class<?> busGroupClass = Class.forName("net.minecraftforge.eventbus.api.bus.BusGroup");
                Method getBus = eventClass.getMethod("getBus", busGroupClass);
                Object eventBus = getBus.invoke(null, busGroup);
                eventBus.getClass().getMethod("addListener", Consumer.class).invoke(eventBus, listener);
                return true;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            PlayerViewMod.LOGGER.warn("Could not register Bodycam mod event {}", eventClassName, exception);
            return false;
        }
    }

    public static void registerCommon() {
        registerForgeEvent("net.minecraftforge.event.entity.player.PlayerEvent$PlayerLoggedOutEvent",
                PlayerViewMod::handlePlayerLoggedOut);
    }

    /**
     * Returns false quietly when eventClass has no public BUS field, so the caller can try another
     * class. Any other reflective failure is logged and also returns false.
     */
    private static boolean registerStaticBus(Class<?> eventClass, Consumer<Object> listener) {
        try {
            Field busField = eventClass.getField("BUS");
            Object eventBus = busField.get(null);
            eventBus.getClass().getMethod("addListener", Consumer.class).invoke(eventBus, listener);
            return true;
        } catch (NoSuchFieldException ignored) {
            return false;
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException exception) {
            PlayerViewMod.LOGGER.warn("Could not register Bodycam static event bus for {}", eventClass.getName(), exception);
            return false;
        }
    }

    private static void registerLegacyBus(Object eventBus, Class<?> eventClass, Consumer<Object> listener) {
        // Prefer addListener(EventPriority, boolean, Class, Consumer); fall back to addListener(Consumer).
        if (registerFilteredLegacyBus(eventBus, eventClass, listener)) {
            return;
        }

        // Reached only when the four-argument overload does not exist. Failures are rethrown as
        // IllegalStateException for the caller to handle.
        try {
            Method method = eventBus.getClass().getMethod("addListener", Consumer.class);
            method.invoke(eventBus, listener);
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException("Could not register Bodycam legacy event " + eventClass.getName());
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not register Bodycam simple legacy event " + eventClass.getName(), exception);
        }
    }

    /**
     * Registers with NORMAL priority, false as the boolean argument and eventClass named as the
     * event type. A missing overload returns false so registerLegacyBus can fall back, while a
     * missing EventPriority class or a failing call throws instead.
     */
    private static boolean registerFilteredLegacyBus(Object eventBus, Class<?> eventClass, Consumer<Object> listener) {
        try {
            Class<?> priorityClass = Class.forName("net.minecraftforge.eventbus.api.EventPriority");
            // asSubclass lets Enum.valueOf be called on a class found by name, and it throws
            // ClassCastException if EventPriority is not an enum.
            Object normal = Enum.valueOf(priorityClass.asSubclass(Enum.class), "NORMAL");
            Method method = eventBus.getClass().getMethod(
                    "addListener",
                    priorityClass,
                    boolean.class,
                    Class.class,
                    Consumer.class
            );
            method.invoke(eventBus, normal, false, eventClass, listener);
            return true;
        } catch (NoSuchMethodException exception) {
            return false;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not register Bodycam legacy event " + eventClass.getName(), exception);
        }
    }

    /**
     * Turns a missing class into null, so callers can treat an absent event as a plain false
     * result.
     */
    private static Class<?> classOrNull(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exception) {
            return null;
        }
    }
}
