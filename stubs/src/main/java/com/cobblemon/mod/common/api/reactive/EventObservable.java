// Stand-in for Cobblemon's EventObservable: subscribers by priority; not the real mod.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EventObservable<T> {
    private record Subscription<T>(Priority priority, Function1<T, Unit> handler) {}

    private final List<Subscription<T>> subscriptions = new ArrayList<>();

    /**
     * Returns nothing; Cobblemon's subscribe returns a subscription that can later unsubscribe.
     */
    public synchronized void subscribe(Priority priority, Function1<T, Unit> handler) {
        subscriptions.add(new Subscription<>(priority, handler));
        subscriptions.sort(Comparator.comparing(Subscription::priority));
    }

    /** Hands the event to every subscriber, highest priority first. */
    public void post(T event) {
        List<Subscription<T>> now;
        synchronized (this) {
            now = new ArrayList<>(subscriptions);
        }
        for (Subscription<T> s : now) s.handler().invoke(event);
    }
}
