/*
 * Shared base for minion events: keeps the affected minion and marks the event asynchronous
 * whenever it is built off the server's main thread.
 */
package net.lorletix.minions.api.event;

import net.lorletix.minions.minion.MinionData;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

/** Base class for the plugin's minion events. */
public abstract class MinionEvent extends Event {
    private final MinionData minion;

    protected MinionEvent(MinionData minion) {
        super(!Bukkit.isPrimaryThread());
        this.minion = minion;
    }

    public MinionData minion() {
        return minion;
    }
}
