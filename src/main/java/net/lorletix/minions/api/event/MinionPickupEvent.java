/*
 * Carries the minion and the player placing it to listeners; a listener calling setCancelled(true)
 * sets a flag that the code firing the event reads back through isCancelled.
 */
package net.lorletix.minions.api.event;

import net.lorletix.minions.minion.MinionData;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Fired before a minion is picked up; cancelling it stops the pickup. */
public final class MinionPickupEvent extends MinionEvent implements Cancellable {
    /**
     * One list is shared by every instance: getHandlers and the static getHandlerList return it,
     * and Bukkit finds listeners through the static one.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * Starts false, so the pickup goes ahead unless a listener cancels it; each call overwrites
     * it, so the last listener's value counts.
     */
    private boolean cancelled;

    public MinionPickupEvent(MinionData minion, Player player) {
        super(minion);
        this.player = player;
    }

    public Player player() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
