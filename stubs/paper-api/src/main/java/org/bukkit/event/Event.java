// Stand-in for Paper: an event, synchronous (main thread) unless made asynchronous.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
