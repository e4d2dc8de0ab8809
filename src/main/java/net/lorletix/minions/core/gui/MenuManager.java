package net.lorletix.minions.core.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Routes clicks in an open {@link Menu} to the handler of the clicked slot.
 * Nothing can be taken out of a menu or put into it.
 */
public final class MenuManager implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Clicks in the viewer's own inventory are cancelled too, so shift-click moves nothing in.
        event.setCancelled(true);
        menu.handle(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu)) return;
        int size = event.getInventory().getSize();
        for (int slot : event.getRawSlots()) {
            if (slot < size) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
