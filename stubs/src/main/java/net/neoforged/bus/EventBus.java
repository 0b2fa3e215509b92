// Stand-in for NeoForge's event bus: listeners per event class; not the real loader.
package net.neoforged.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventBus {
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new HashMap<>();

    public <T> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(e -> listener.accept(type.cast(e)));
    }

    /** Hands the event to the listeners of its exact class, in the order they were added. */
    public <T> T post(T event) {
        for (Consumer<Object> l : listeners.getOrDefault(event.getClass(), List.of())) l.accept(event);
        return event;
    }
}
