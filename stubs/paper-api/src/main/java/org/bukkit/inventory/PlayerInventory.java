// Stand-in for Paper: a player's inventory - 36 slots (0-8 the hotbar) and a held slot.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {

    private int held;

    public PlayerInventory(Player owner) { super(owner, 36, Component.text("Inventory")); }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("The held slot is 0 to 8, not " + slot);
        held = slot;
    }

    /** The live stack in the main hand, or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
}
