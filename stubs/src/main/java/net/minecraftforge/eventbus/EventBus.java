// Stand-in for Forge 47's (eventbus) EventBus, the public IEventBus implementation.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, Class<?> eventType, Consumer<Event> consumer) {
    }

    /** Kept sorted by priority; equal priorities in registration order. */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        // No stand-in event is cancelable, so receiveCancelled changes nothing.
        int index = 0;
        while (index < listeners.size() && listeners.get(index).priority().compareTo(priority) <= 0) {
            index++;
        }
        listeners.add(index, new Listener(priority, eventType, event -> consumer.accept(eventType.cast(event))));
    }

    /** Calls every listener whose event type is the event's class or a supertype of it. */
    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.eventType().isInstance(event)) {
                listener.consumer().accept(event);
            }
        }
        return false;
    }
}
