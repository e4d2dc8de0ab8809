// Stand-in for Paper: a plug-in's lifecycle handlers, run by the server when their event comes.
package io.papermc.paper.plugin.lifecycle.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public class LifecycleEventManager<O> {

    private record Entry(LifecycleEventType<?> type, Consumer<?> handler) {}

    private final List<Entry> handlers = new ArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler) {
        handlers.add(new Entry(type, handler));
    }

    /** Stand-in: runs every handler registered for the type, in registration order. */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Entry entry : List.copyOf(handlers)) {
            if (entry.type() == type) ((Consumer<E>) entry.handler()).accept(event);
        }
    }
}
