// Stand-in for Paper: whatever holds an inventory (a menu, a container block, a player).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
