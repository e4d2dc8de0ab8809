// Stand-in for Paper: a plug-in's lifecycle handlers, run by the server when their event comes.
package io.papermc.paper.plugin.lifecycle.event;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public class LifecycleEventManager<O extends LifecycleEventOwner> {

    private record Entry(LifecycleEventType<?, ?, ?> type, LifecycleEventHandler<?> handler) {}

    private final List<Entry> handlers = new ArrayList<>();

    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
                                                               LifecycleEventHandler<? super E> eventHandler) {
        handlers.add(new Entry(eventType, eventHandler));
    }

    /** Stand-in: runs every handler registered for the type, in registration order. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E, ?> type, E event) {
        for (Entry entry : List.copyOf(handlers)) {
            if (entry.type() == type) ((LifecycleEventHandler<E>) entry.handler()).run(event);
        }
    }
}
