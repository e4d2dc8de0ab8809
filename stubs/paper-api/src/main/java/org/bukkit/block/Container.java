// Stand-in for Paper: a block that holds an inventory (chest, barrel, hopper, furnace).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
}
