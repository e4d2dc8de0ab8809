// Stand-in for Paper: a player clicks a slot of an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final int rawSlot;
    private final boolean right;
    private final boolean shift;

    /**
     * Takes plain right and shift flags; Paper derives them from a ClickType and also gives the
     * slot, clicked item and cursor.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean right, boolean shift) {
        super(view);
        this.rawSlot = rawSlot;
        this.right = right;
        this.shift = shift;
    }

    public int getRawSlot() { return rawSlot; }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
