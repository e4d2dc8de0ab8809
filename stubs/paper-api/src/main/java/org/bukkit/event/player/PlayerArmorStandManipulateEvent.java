// Stand-in for Paper: a player is about to swap items with an armor stand.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerArmorStandManipulateEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    /**
     * Only the stand is kept; Paper's event also gives both items and the slot involved.
     */
    private final ArmorStand clicked;

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clicked) {
        super(who);
        this.clicked = clicked;
    }

    public ArmorStand getRightClicked() { return clicked; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
