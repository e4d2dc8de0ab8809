/*
 * Event carrying a minion's level before and after a level change; like every Bukkit event, it
 * exposes one static HandlerList through both the instance getter and the static getHandlerList.
 */
package net.lorletix.minions.api.event;

import net.lorletix.minions.minion.MinionData;

import org.bukkit.event.HandlerList;

/** Fired when a minion reaches a new level. */
public final class MinionLevelUpEvent extends MinionEvent {
    /**
     * Bukkit looks up listeners per concrete event class, so this class needs its own list rather
     * than sharing one with other MinionEvent subclasses.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int previousLevel;
    private final int level;

    public MinionLevelUpEvent(MinionData minion, int previousLevel, int level) {
        super(minion);
        this.previousLevel = previousLevel;
        this.level = level;
    }

    public int previousLevel() {
        return previousLevel;
    }

    public int level() {
        return level;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
